/*
 * Maps language tags to the five languages the app supports and builds Context objects localized
 * to each. Those contexts are cached per language, so every string lookup in that language reuses
 * one context. Log text always goes through the simplified Chinese context built from App.ctx.
 */
package com.zalbeza.tv

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.annotation.StringRes
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Lang {

    /**
     * Keyed by the tag from of; the first base context seen for a tag is the one kept.
     */
    private val contexts = ConcurrentHashMap<String, Context>()

    // 归类语言标签：中文按地区定简繁,其余取日、韩,缺省英文。
    fun of(raw: String?): String {
        val t = (raw ?: "").lowercase()
        return when {
            // For example, "zh-Hant-HK" lowercases to contain "hant" and gives zh-TW, "zh-SG"
            // gives zh-CN, and null gives "en".
            t.startsWith("zh") ->
                if ("hant" in t || "-tw" in t || "-hk" in t || "-mo" in t) "zh-TW" else "zh-CN"
            t.startsWith("ja") -> "ja"
            t.startsWith("ko") -> "ko"
            else -> "en"
        }
    }

    // 应用语言(per-app)优先,逐应用未设置才落回系统。
    fun app(ctx: Context): String {
        // LocaleManager exists only from Android 13.
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.getSystemService(LocaleManager::class.java).applicationLocales
                .takeUnless { it.isEmpty }?.get(0)?.toLanguageTag() else null
        return of(tag ?: ctx.resources.configuration.locales[0].toLanguageTag())
    }

    // 落入 Log 的事件口径：单语固定中文。
    fun log(msg: Msg): String = msg.text(ctx(App.ctx, "zh-CN"))
    fun log(@StringRes id: Int): String = log(Msg(id))

    fun ctx(base: Context, lang: String): Context = contexts.getOrPut(lang) {
        // The two Chinese variants get script-qualified tags, so the locale carries both script
        // and region.
        val locale = when (lang) {
            "zh-CN" -> Locale.forLanguageTag("zh-Hans-CN")
            "zh-TW" -> Locale.forLanguageTag("zh-Hant-TW")
            else -> Locale.forLanguageTag(lang)
        }
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        base.createConfigurationContext(cfg)
    }
}
