/*
 * Lists the logical keys. Each key carries an Android key code, the button name looked up in the
 * TV's IRCC table, and a label string resource. A null name makes Ircc.send throw KeyFailed, and
 * Keys routes those keys through system or input-method paths.
 */
package com.zalbeza.tv

import android.view.KeyEvent
import androidx.annotation.StringRes

enum class Key(val code: Int, val ircc: String?, @StringRes val label: Int) {
    UP(KeyEvent.KEYCODE_DPAD_UP, "Up", R.string.k_up),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN, "Down", R.string.k_down),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT, "Left", R.string.k_left),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT, "Right", R.string.k_right),
    OK(KeyEvent.KEYCODE_DPAD_CENTER, "Confirm", R.string.k_ok),
    BACK(KeyEvent.KEYCODE_BACK, "Return", R.string.k_back),
    HOME(KeyEvent.KEYCODE_HOME, "Home", R.string.k_home),
    MENU(KeyEvent.KEYCODE_MENU, "Options", R.string.k_menu),
    POWER(KeyEvent.KEYCODE_SLEEP, "PowerOff", R.string.k_power),

    VOL_UP(KeyEvent.KEYCODE_VOLUME_UP, "VolumeUp", R.string.k_vol_up),
    VOL_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN, "VolumeDown", R.string.k_vol_down),
    MUTE(KeyEvent.KEYCODE_VOLUME_MUTE, "Mute", R.string.k_mute),

    // 没有 IRCC 对应码,走系统
    SETTINGS(KeyEvent.KEYCODE_SETTINGS, null, R.string.k_settings),

    // 编辑键走 IME 直送。
    DEL(KeyEvent.KEYCODE_DEL, null, R.string.k_del),
    ENTER(KeyEvent.KEYCODE_ENTER, null, R.string.k_enter),
}
