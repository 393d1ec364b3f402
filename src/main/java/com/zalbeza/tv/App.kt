package com.zalbeza.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build

/** The process: loads the paired devices and the remote mode, then starts the server. */
class App : Application() {
    companion object {
        lateinit var ctx: Context
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this
        Auth.init(this)
        Remote.init(this)
        val server = Intent(this, ServerService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(server) else startService(server)
        } catch (e: IllegalStateException) {
            // Android 12+ refuses a foreground start while the app is in the background.
            Diag.log("服务启动被系统拒绝：$e")
        }
    }
}
