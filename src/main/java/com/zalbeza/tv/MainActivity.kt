package com.zalbeza.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

/**
 * The TV's home screen: the pairing QR with the address it holds, the connection and the version,
 * and the way to Settings. The QR is drawn again when the key or the address changes.
 */
class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private var shown = ""

    private val refresh = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Ui.fit(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.version).text = BuildConfig.VERSION_NAME
        findViewById<TextView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    private fun render() {
        val address = "http://${Net.ip()}:${Net.PORT}"
        val url = "$address/api/pair?key=${Auth.pairingKey()}"
        findViewById<TextView>(R.id.network).text = Net.label(this)
        if (url == shown) return
        shown = url
        findViewById<TextView>(R.id.address).text = address
        findViewById<ImageView>(R.id.qr).setImageBitmap(Ui.qr(url, Ui.dp(this, 240f)))
    }
}
