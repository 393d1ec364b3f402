/*
 * Host stand-in, not app code: what Android's accessibility framework does for a connected
 * service, which Robolectric only records. Global actions act on the shown windows: BACK, the
 * D-pad and OK become key events in the focused window (the topmost focusable one, overlays
 * included), HOME opens the app's launcher activity as the TV's home would here, and lock screen
 * puts the TV to sleep. getRootInActiveWindow answers the live node tree of the focused window, so
 * node searches and actions reach the real views. A service the host has not connected is refused.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.zalbeza.tv.stubs

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class ShadowA11yService : ShadowAccessibilityService() {
    /** Set by A11yHost when it connects the service. */
    var connected = false

    @Implementation
    override fun performGlobalAction(action: Int): Boolean {
        super.performGlobalAction(action)
        if (!connected) return false
        val key = when (action) {
            AccessibilityService.GLOBAL_ACTION_BACK -> KeyEvent.KEYCODE_BACK
            AccessibilityService.GLOBAL_ACTION_DPAD_UP -> KeyEvent.KEYCODE_DPAD_UP
            AccessibilityService.GLOBAL_ACTION_DPAD_DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            AccessibilityService.GLOBAL_ACTION_DPAD_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            AccessibilityService.GLOBAL_ACTION_DPAD_CENTER -> KeyEvent.KEYCODE_DPAD_CENTER
            AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
            AccessibilityService.GLOBAL_ACTION_POWER_DIALOG -> 0
            else -> return false
        }
        // Android performs the action after answering, on the UI thread.
        Handler(Looper.getMainLooper()).post {
            when (action) {
                AccessibilityService.GLOBAL_ACTION_HOME -> home()
                AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN -> println("the TV goes to sleep")
                AccessibilityService.GLOBAL_ACTION_POWER_DIALOG -> println("the TV shows its power menu")
                else -> press(key)
            }
        }
        return true
    }

    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = onMain {
        focusedWindow()?.createAccessibilityNodeInfo()
    }

    private fun home() {
        val app = RuntimeEnvironment.getApplication()
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * A key as the input system delivers it: the window manager first gives the window input
     * focus, then the key goes through the window's post-IME input stages.
     */
    private fun press(code: Int) {
        val root = focusedWindow() ?: return
        if (!root.hasWindowFocus()) {
            root.viewRootImpl?.windowFocusChanged(true)
            Handler(Looper.getMainLooper()).post { press(code) }
            return
        }
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            root.viewRootImpl?.dispatchKeyFromIme(KeyEvent(now, now, action, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD))
        }
    }
}

/** The windows shown, bottom to top. */
@Suppress("UNCHECKED_CAST")
internal fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
    .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

/** The window that has the input focus: the top shown one that can take it. */
internal fun focusedWindow(): View? = windows().lastOrNull {
    it.isShown && ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
}

internal fun <T> onMain(block: () -> T): T {
    if (Looper.myLooper() == Looper.getMainLooper()) return block()
    val task = FutureTask(block)
    Handler(Looper.getMainLooper()).post(task)
    return task.get(5, TimeUnit.SECONDS)
}
