package com.zalbeza.tv

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ServerService : Service() {
    companion object {
        @Volatile
        var restoringAccessibility = false
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
