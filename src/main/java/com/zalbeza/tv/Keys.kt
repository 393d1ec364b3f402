/*
 * Routes each logical Key to one delivery channel. Global actions and focus moves go to the
 * accessibility service, and volume and settings keys go to AudioManager or a settings intent.
 * Editing keys go to the input method, and navigation goes to Remote when its mode is not
 * STANDARD. Each path returns a status string, while a missing service or input method throws
 * KeyFailed.
 */
package com.zalbeza.tv

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

// 把一枚逻辑键送到真正有效的通道。
object Keys {

    /**
     * The accessibility service must be running; a null instance becomes KeyFailed.
     */
    private fun a11y() = BbAccessibilityService.instance
        ?: throw KeyFailed(Msg(R.string.a11y_off))

    private fun dispatchIme(key: Key): String {
        val ime = BbIme.instance
            ?: throw KeyFailed(Msg(R.string.ime_not_current))
        // The input method returns a Msg, which is rendered as its log-language string.
        return Lang.log(ime.sendKey(key.code))
    }

    /**
     * Branch order matters: a non-STANDARD Remote mode takes POWER and navigation before any
     * accessibility check. An open input connection sends arrows and OK to the editor on every
     * Android version. For example, UP in STANDARD mode with no input connection on Android 13
     * becomes a global action.
     */
    fun dispatch(ctx: Context, key: Key): String = when (key) {
        Key.BACK, Key.HOME -> a11y().globalAction(key)
        Key.VOL_UP, Key.VOL_DOWN, Key.MUTE, Key.SETTINGS -> system(ctx, key)
        // 编辑键直送 IME。
        Key.DEL, Key.ENTER -> dispatchIme(key)
        else -> when {
            // 非 STANDARD 模式时交给 Remote 发送。
            Remote.mode() != Remote.Mode.STANDARD -> Remote.send(key)
            // 电源在 STANDARD 下走无障碍全局动作,先于输入行判断。
            key == Key.POWER -> a11y().globalAction(key)
            // 输入行开着 = 用户正在打字,方向/确认进编辑框而不是焦点激活按钮。
            BbIme.instance?.currentInputConnection != null -> dispatchIme(key)
            // Android 13 起走全局动作,更低版本用焦点导航。
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> a11y().globalAction(key)
            else -> a11y().focusNavigate(key)
        }
    }

    /**
     * Volume keys act on the music stream and show the system volume UI. The settings intent needs
     * NEW_TASK because ctx need not be an activity.
     */
    private fun system(ctx: Context, key: Key): String {
        val am = ctx.getSystemService(AudioManager::class.java)
        when (key) {
            Key.VOL_UP -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            Key.VOL_DOWN -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            Key.MUTE -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
            Key.SETTINGS -> ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> throw KeyFailed(Msg(R.string.key_no_system_api, key.name))
        }
        return "已调用系统接口"
    }
}
