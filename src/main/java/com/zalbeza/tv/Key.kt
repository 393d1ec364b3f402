/*
 * Lists the logical keys. Each key carries an Android key code, the button name looked up in the
 * TV's IRCC table, and a label string resource. A null name makes Ircc.send throw KeyFailed, and
 * Keys routes those keys through system or input-method paths.
 */
package com.zalbeza.tv

import android.view.KeyEvent
import androidx.annotation.StringRes

enum class Key(val code: Int, val ircc: String?, @StringRes val label: Int) {
    UP(19, "Up", R.string.k_up),
    DOWN(20, "Down", R.string.k_down),
    LEFT(21, "Left", R.string.k_left),
    RIGHT(22, "Right", R.string.k_right),
    OK(23, "Confirm", R.string.k_ok),
    BACK(4, "Return", R.string.k_back),
    HOME(3, "Home", R.string.k_home),
    MENU(82, "Options", R.string.k_menu),
    POWER(223, "PowerOff", R.string.k_power),

    VOL_UP(24, "VolumeUp", R.string.k_vol_up),
    VOL_DOWN(25, "VolumeDown", R.string.k_vol_down),
    MUTE(164, "Mute", R.string.k_mute),

    // 没有 IRCC 对应码,走系统
    SETTINGS(176, null, R.string.k_settings),

    // 编辑键走 IME 直送。
    DEL(KeyEvent.KEYCODE_DEL, null, R.string.k_del),
    ENTER(KeyEvent.KEYCODE_ENTER, null, R.string.k_enter),
}
