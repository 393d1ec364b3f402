/*
 * Checks an online manifest for a newer release, downloads the APK it names, verifies it and hands
 * it to the system installer, publishing every step through one volatile state that the UI
 * renders. check runs fetchLatest and parse on a background thread and ends in Available,
 * UpToDate, Idle or Failed. download then runs downloadWithFallback, verify and a package and
 * version check before calling Pushes.installLocal. lastAvailable keeps the release last found, so
 * a Failed state can be retried as a download rather than a fresh check.
 */
package com.zalbeza.tv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 在线升级：从清单里的地址取最新版，下载 APK，校验后交给系统安装器。
 * 进度、报错和按钮文字全是结构化数据 + 可翻译资源（[State], [Msg]），
 * 界面层用当前语言渲染；具体异常只进诊断日志。
 */
object Update {

    data class Latest(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: Map<String, String>,
        /** 主地址下载失败时依次尝试的回退清单地址 */
        val fallbackSources: List<String> = emptyList(),
    )

    sealed class State {
        object Idle : State()
        object Checking : State()
        object UpToDate : State()
        data class Available(val latest: Latest) : State()
        /** [percent] 为下载百分比（0..100；总长未知时为 0） */
        data class Downloading(val latest: Latest, val percent: Int) : State()
        data class Failed(val reason: Msg) : State()
    }

    @Volatile var state: State = State.Idle
        private set

    private const val PREF_AUTO = "autoUpdateCheck"

    /**
     * Lives as long as the process, so it only resets on a cold start.
     */
    private var checkedThisLaunch = false
    /**
     * Set when a check finds a newer version and cleared at the start of each check; download
     * falls back to it when the state is Failed.
     */
    private var lastAvailable: Latest? = null

    fun autoCheck(ctx: Context): Boolean = prefs(ctx).getBoolean(PREF_AUTO, true)

    fun setAutoCheck(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(PREF_AUTO, on).apply()
    }

    /** 每次冷启动最多自动查一次。 */
    fun checkOnLaunch(ctx: Context) {
        if (checkedThisLaunch || !autoCheck(ctx)) return
        checkedThisLaunch = true
        check(ctx, manual = false)
    }

    fun check(ctx: Context, manual: Boolean) {
        // Blocks overlapping work; every other state, including Failed and Available, allows a new
        // check.
        if (state is State.Checking || state is State.Downloading) return
        state = State.Checking
        // Cleared here so that retry goes back to check if this check fails.
        lastAvailable = null
        val app = ctx.applicationContext
        thread {
            val result: State = try {
                // The build's comma-separated BuildConfig.UPDATE_URL yields two manifest addresses;
                // whichever one succeeds keeps the addresses after it as download fallbacks.
                val latest = fetchLatest(sources(BuildConfig.UPDATE_URL)) {
                    http(it).decodeToString()
                }
                val cur = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                Diag.result("在线升级", "最新 ${latest.versionName}（${latest.versionCode}），当前 $cur")
                // Only a strictly higher versionCode counts; an equal or lower one gives UpToDate.
                if (latest.versionCode > cur) {
                    lastAvailable = latest
                    State.Available(latest)
                } else {
                    State.UpToDate
                }
            } catch (e: Exception) {
                Diag.result("在线升级", "检查失败：$e")
                // IOException, which includes a non-200 reply from http, maps to the network
                // message; anything else, such as a JSONException from parse, maps to the format
                // message.
                val reason = Msg(
                    if (e is IOException) R.string.upd_err_network else R.string.upd_err_format
                )
                // Automatic checks fail silently back to Idle; only manual checks show Failed.
                if (manual) State.Failed(reason) else State.Idle
            }
            state = result
        }
    }

    /** 下载最新 APK、校验、交给系统安装器。 */
    fun download(ctx: Context) {
        // In Failed the remembered release is reused; with none remembered, or in any other state,
        // the call does nothing.
        val latest = when (val s = state) {
            is State.Available -> s.latest
            is State.Failed -> lastAvailable ?: return
            else -> return
        }
        lastAvailable = latest
        state = State.Downloading(latest, 0)
        val app = ctx.applicationContext
        thread {
            // Fixed name, so each download overwrites the previous file.
            val file = File(app.cacheDir, "update.apk")
            try {
                downloadWithFallback(latest, file) { state = State.Downloading(latest, it) }
                // The package check runs only if the size and hash pass, because the elvis branch
                // is reached only when verify returns null.
                val reason = verify(file.length(), sha256(file), latest)
                    ?: run {
                        // 包名必须和当前应用一致、版本必须更高，否则系统无法覆盖安装，提前拦住
                        val fileInfo = app.packageManager
                            .getPackageArchiveInfo(file.path, 0)
                        val cur = app.packageManager
                            .getPackageInfo(app.packageName, 0).longVersionCode
                        when {
                            fileInfo == null || fileInfo.packageName != app.packageName ->
                                R.string.upd_err_package
                            // An equal version is rejected as well, since the installer cannot
                            // replace the app with the same versionCode.
                            fileInfo.longVersionCode <= cur -> R.string.upd_err_version
                            else -> null
                        }
                    }
                if (reason != null) {
                    Diag.result("在线升级", "${latest.versionName} 校验不通过：${Lang.log(reason)}")
                    // Deleted so a rejected APK does not stay in the cache.
                    file.delete()
                    state = State.Failed(Msg(reason))
                    return@thread
                }
                Diag.result("在线升级", "${latest.versionName} 已下载并校验通过，交给系统安装")
                state = State.Idle
                val fileName = "BB Cast ${latest.versionName}.apk"
                val note = app.getString(R.string.update_from)
                Pushes.installLocal(file, fileName, note)
            } catch (e: IOException) {
                Diag.result("在线升级", "下载 ${latest.versionName} 失败：$e")
                file.delete()
                state = State.Failed(Msg(R.string.upd_err_network))
            }
        }
    }

    /** 出错后重来：已知新版本就重新下载，否则重新检查。 */
    fun retry(ctx: Context) {
        if (lastAvailable != null) download(ctx) else check(ctx, manual = true)
    }

    /** 诊断快照——未翻译的原始内容。 */
    fun diagState(): String = when (val s = state) {
        is State.Idle -> "未检查"
        is State.Checking -> "正在检查"
        is State.UpToDate -> "已是最新"
        is State.Available -> "有新版本 ${s.latest.versionName}"
        is State.Downloading -> "正在下载 ${s.latest.versionName} ${s.percent}%"
        is State.Failed -> "失败：${Lang.log(s.reason)}"
    }

    // —— 以下为纯函数 ——

    /** 逗号分隔 → 去空白 → 去空项 */
    fun sources(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** 依次尝试每个清单地址；返回第一个能取到、解析成功的，连同「其后」的地址作为下载回退。 */
    fun fetchLatest(urls: List<String>, fetch: (String) -> String): Latest {
        var last: Exception? = null
        for ((i, url) in urls.withIndex()) {
            try {
                val manifest = fetch(url)
                val base = parse(manifest, baseUrl = url)
                // Example: with urls [A, B], a success on A keeps [B] as fallbacks, while a
                // success on B (i=1) keeps drop(2), an empty list.
                return base.copy(fallbackSources = urls.drop(i + 1))
            } catch (e: Exception) {
                last = e
            }
        }
        // An empty list raises IOException; otherwise the failure from the last address tried is
        // rethrown.
        throw last ?: IOException("No update URL configured")
    }

    /** url 字段的相对路径按清单地址解析。 */
    fun parse(json: String, baseUrl: String? = null): Latest {
        val o = JSONObject(json)
        val notes = o.optJSONObject("notes")
        val rawUrl = o.getString("url")
        return Latest(
            versionCode = o.getLong("versionCode"),
            versionName = o.getString("versionName"),
            url = if (baseUrl != null) URL(URL(baseUrl), rawUrl).toString() else rawUrl,
            size = o.getLong("size"),
            sha256 = o.getString("sha256").lowercase(),
            notes = if (notes != null) notes.keys().asSequence().associateWith { notes.getString(it) } else emptyMap(),
        )
    }

    /** null = 通过；非 null = 拒绝原因的字符串资源（大小不对、摘要不对）。 */
    fun verify(size: Long, sha256: String, latest: Latest): Int? = when {
        size != latest.size -> R.string.upd_err_size
        // Case is ignored, while parse already lowercases the expected digest.
        !sha256.equals(latest.sha256, ignoreCase = true) -> R.string.upd_err_hash
        else -> null
    }

    fun sha256(f: File): String {
        // Reads the file in 256 KiB chunks, so the APK is never held in memory as a whole.
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give a 64-character digest that matches the manifest
        // format.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 按当前界面语言取更新说明，缺项退到英文。 */
    fun notes(ctx: Context, latest: Latest): String {
        val lang = Lang.app(ctx)
        // Falls back to English, then to an empty string.
        return latest.notes[lang] ?: latest.notes["en"] ?: ""
    }

    // —— 网络 ——

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds: 8 s to connect and 15 s of silence between reads.
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("User-Agent", "BB-Cast")
        }

    private fun http(url: String): ByteArray {
        val conn = open(url)
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            // Reads the whole body into memory, so it is used only for manifests.
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /** 主地址下载失败（而非校验失败）时按回退清单重下一次；同版本、同大小且摘要一致才接受。 */
    private fun downloadWithFallback(
        latest: Latest, to: File, progress: (Int) -> Unit,
    ) {
        try {
            download(latest.url, to, progress)
            return
        } catch (e: IOException) {
            // Only an IOException from the primary address reaches this point. Each fallback
            // manifest is fetched again and is accepted only if its version, size and hash match
            // exactly; both hashes are lowercased by parse.
            for (src in latest.fallbackSources) {
                try {
                    val m = parse(http(src).decodeToString(), baseUrl = src)
                    if (m.versionCode == latest.versionCode && m.size == latest.size &&
                        m.sha256 == latest.sha256) {
                        // Removes the partial file and resets the shown progress before the second
                        // attempt.
                        to.delete()
                        progress(0)
                        download(m.url, to, progress)
                        return
                    }
                } catch (_: Exception) { /* 回退源也不通，试下一个 */ }
            }
            // When no fallback works, the primary address's error is reported, not a fallback's.
            throw e
        }
    }

    private fun download(url: String, to: File, progress: (Int) -> Unit) {
        val conn = open(url)
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { ins ->
                to.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Example: total 10,000,000 and done 2,500,000 give 25. An unknown length
                        // (-1) keeps the value at 0, and a callback fires only when the percentage
                        // changes.
                        val pct = if (total > 0) (done * 100 / total).toInt() else 0
                        if (pct != lastPct) {
                            lastPct = pct
                            progress(pct)
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("zalbeza", Context.MODE_PRIVATE)
}
