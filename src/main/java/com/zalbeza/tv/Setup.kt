package com.zalbeza.tv

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/** The TV user's keyboard and accessibility choices, as Settings.Secure reports them. */
object Setup {
    private fun imeId(ctx: Context): String? =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)

    fun imeIsOurs(ctx: Context): Boolean =
        imeId(ctx)?.let { ComponentName.unflattenFromString(it) } == ComponentName(ctx, BbIme::class.java)

    /** The current keyboard's label; its id when the system does not list it, "" when none is set. */
    fun imeName(ctx: Context): String {
        val id = imeId(ctx) ?: return ""
        ctx.getSystemService(InputMethodManager::class.java)?.inputMethodList
            ?.firstOrNull { it.id == id }?.let { return it.loadLabel(ctx.packageManager).toString() }
        return if (imeIsOurs(ctx)) ctx.getString(R.string.label_ime) else id
    }

    /** Our service is in enabled_accessibility_services and accessibility is switched on. */
    fun accessibilityOn(ctx: Context): Boolean {
        val cr = ctx.contentResolver
        val me = ComponentName(ctx, BbAccessibilityService::class.java)
        val listed = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            .split(':').any { ComponentName.unflattenFromString(it) == me }
        return listed && Settings.Secure.getInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
    }
}
