package com.zalbeza.tv

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class BbAccessibilityService : AccessibilityService() {
    companion object {
        @Volatile
        var instance: BbAccessibilityService? = null
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    fun globalAction(key: Key): String = TODO()
    fun focusNavigate(key: Key): String = TODO()
    fun moveCursor(x: Int, y: Int): Unit = TODO()
    fun pulseCursor(): Unit = TODO()
    fun setCursorHolding(holding: Boolean): Unit = TODO()
    fun hideCursor(): Unit = TODO()
    fun clickAt(x: Int, y: Int): String = TODO()
    fun longClickAt(x: Int, y: Int): String = TODO()
    fun scrollAt(x: Int, y: Int, clicks: Int): String = TODO()
    fun showKey(key: Key, name: String): Unit = TODO()
    suspend fun prompt(icon: Int, colors: IntArray, title: String, sub: String, allowLabel: String): Boolean? = TODO()
}
