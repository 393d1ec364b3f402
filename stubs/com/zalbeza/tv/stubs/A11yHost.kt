/*
 * Host stand-in, not app code: Android's accessibility manager for BB Cast. Once the TV user has
 * enabled BbAccessibilityService in Settings.Secure, Android creates the service and connects it;
 * this does the same under Robolectric. What the connected service can then do on the shown
 * windows is played by ShadowA11yService.
 */
package com.zalbeza.tv.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.provider.Settings
import com.zalbeza.tv.BbAccessibilityService
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow

object A11yHost {
    fun start(app: Application) {
        val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        if (enabled?.split(':')?.contains("${app.packageName}/.BbAccessibilityService") != true) return
        val service = Robolectric.buildService(BbAccessibilityService::class.java).create().get()
        Shadow.extract<ShadowA11yService>(service).connected = true
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    /** The TV user turns the service off: Android disconnects it, then unbinds and destroys it. */
    fun stop(service: BbAccessibilityService) {
        Shadow.extract<ShadowA11yService>(service).connected = false
        service.onUnbind(null)
        service.onDestroy()
    }
}
