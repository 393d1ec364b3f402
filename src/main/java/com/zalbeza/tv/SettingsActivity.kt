package com.zalbeza.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Settings: the remote mode pane, rendered again while the screen is open so status changes show,
 * and the IRCC key dialog it opens.
 */
class SettingsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var remote: RemotePane

    private val refresh = object : Runnable {
        override fun run() {
            remote.render()
            main.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Ui.fit(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        remote = RemotePane(this, findViewById<LinearLayout>(R.id.pane), ::openIrcc)
    }

    override fun onResume() {
        super.onResume()
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    private fun openIrcc() {
        val psk = EditText(this).apply { hint = getString(R.string.ircc_psk_hint); setText(Ircc.psk(context)) }
        AlertDialog.Builder(this)
            .setTitle(R.string.ircc_title)
            .setMessage(R.string.ircc_sub)
            .setView(psk)
            .setPositiveButton(R.string.btn_save_connect) { _, _ ->
                Ircc.setPsk(this, psk.text.toString().trim())
                Remote.connect()
                remote.render()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
