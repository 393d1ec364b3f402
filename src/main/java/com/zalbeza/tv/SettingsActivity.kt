/*
 * Builds the settings screen once in onCreate, partly from the layout and partly in code, then
 * repaints the remote pane, the device list and the update section once a second while resumed.
 * The device list is rebuilt only when its summary string changes, so focus on a TV remote is not
 * lost every second. The update controls read Update.state, and the action button does whatever
 * its current label says. The IRCC dialog saves the key and then reconnects the remote.
 */
package com.zalbeza.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Settings: the remote mode pane and the IRCC key dialog it opens, the paired devices with the
 * QR key's regeneration, and the online update. All of it is rendered again while the screen is
 * open so status changes show.
 */
class SettingsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var remote: RemotePane
    private lateinit var devices: LinearLayout
    private var shownDevices = ""
    private lateinit var updateStatus: TextView
    private lateinit var updateAction: TextView
    private lateinit var updateAuto: TextView

    /**
     * Posted in onResume and removed in onPause, so the screen repaints only while it is visible.
     */
    private val refresh = object : Runnable {
        override fun run() {
            remote.render()
            renderDevices()
            renderUpdate()
            main.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Ui.fit(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The pane gets openIrcc as its callback, so the dialog is opened from inside the pane.
        remote = RemotePane(this, findViewById<LinearLayout>(R.id.pane), ::openIrcc)
        devices = findViewById(R.id.devices)
        findViewById<View>(R.id.regenerate).setOnClickListener { confirmRegenerate() }
        val root = findViewById<LinearLayout>(R.id.root)
        // The update widgets are built in code and appended to the root after the views from the
        // layout.
        updateStatus = Ui.text(this, "", 16f, 0xFFFFFFFF.toInt()).also { root.addView(it, Ui.wrap(this, top = 8f)) }
        val buttons = LinearLayout(this).also { root.addView(it, Ui.wrap(this, top = 8f)) }
        updateAction = Ui.button(this, "") { updateAct() }.also { buttons.addView(it) }
        // Flips the stored auto-check setting and repaints at once instead of waiting for the next
        // tick.
        updateAuto = Ui.button(this, "") {
            Update.setAutoCheck(this, !Update.autoCheck(this))
            renderUpdate()
        }.also { buttons.addView(it, Ui.wrap(this, start = 14f)) }
    }

    override fun onResume() {
        super.onResume()
        main.post(refresh)
    }

    override fun onPause() {
        main.removeCallbacks(refresh)
        super.onPause()
    }

    /** Rebuilt only when a device, its name or its link changes, so the focus stays put. */
    private fun renderDevices() {
        val online = Clients.names()
        val list = Auth.devices()
        // One line per device with its token, name and online flag, for example a line ending in
        // false changing to true when the device connects; any change causes a rebuild.
        val key = list.joinToString("\n") { "${it.token} ${it.name} ${it.name in online}" }
        // The childCount check forces the first build. With no devices the summary is "", which
        // equals the initial value, and dev_none would otherwise never be shown.
        if (key == shownDevices && devices.childCount > 0) return
        shownDevices = key
        devices.removeAllViews()
        if (list.isEmpty()) devices.addView(Ui.text(this, getString(R.string.dev_none), 16f, 0xFF8E8E93.toInt()), Ui.wrap(this, top = 8f))
        for (d in list) {
            // Only via == "qr" is shown as a QR pairing; any other value is shown as a pairing on
            // the TV.
            val via = getString(if (d.via == "qr") R.string.via_qr else R.string.via_tv)
            val state = getString(if (d.name in online) R.string.dev_online else R.string.dev_offline)
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(Ui.text(this, "${d.name} · $via · $state", 18f, 0xFFFFFFFF.toInt()))
            row.addView(TextView(this, null, 0, R.style.Btn_Small).apply {
                text = getString(R.string.btn_remove)
                // The row list is rebuilt right after the removal instead of on the next tick.
                setOnClickListener { Auth.remove(d.token); renderDevices() }
            }, Ui.wrap(this, start = 16f))
            devices.addView(row, Ui.wrap(this, top = 8f))
        }
    }

    private fun confirmRegenerate() {
        AlertDialog.Builder(this)
            .setTitle(R.string.regen_title)
            .setMessage(R.string.regen_msg)
            .setPositiveButton(R.string.btn_regen) { _, _ -> Auth.regenerate(); renderDevices() }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun renderUpdate() {
        val s = Update.state
        updateStatus.text = when (s) {
            is Update.State.Idle -> ""
            is Update.State.Checking -> getString(R.string.update_checking)
            is Update.State.UpToDate -> getString(R.string.update_latest)
            is Update.State.Available ->
                getString(R.string.update_available, s.latest.versionName) + "\n" + Update.notes(this, s.latest)
            is Update.State.Downloading -> getString(R.string.update_downloading, s.percent)
            is Update.State.Failed -> getString(R.string.update_failed, s.reason.text(this))
        }
        // The action is hidden while a check or a download runs, so a second one cannot be started
        // from here.
        updateAction.visibility = if (s is Update.State.Checking || s is Update.State.Downloading) View.GONE else View.VISIBLE
        updateAction.text = getString(when (s) {
            is Update.State.Available -> R.string.update_now
            is Update.State.Failed -> R.string.btn_retry
            else -> R.string.update_check
        })
        updateAuto.text = getString(if (Update.autoCheck(this)) R.string.update_auto_on else R.string.update_auto_off)
    }

    private fun updateAct() {
        // Follows the same cases as the label set in renderUpdate: Available downloads, Failed
        // retries, and any other state starts a manual check.
        when (Update.state) {
            is Update.State.Available -> Update.download(this)
            is Update.State.Failed -> Update.retry(this)
            else -> Update.check(this, manual = true)
        }
        renderUpdate()
    }

    private fun openIrcc() {
        // Prefilled with the stored key so that it can be edited.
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
