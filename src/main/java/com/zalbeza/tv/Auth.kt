/*
 * Keeps the list of authorized devices and the QR pairing key in one JSON file, and gives each
 * device a random token when it pairs by key or is approved on the TV. init must run first,
 * because it sets the file and loads the saved state. Every public method except requestApproval
 * is synchronized on this object. requestApproval takes the lock only around its checks and state
 * updates, so the suspended prompt never holds it. Removing a device or regenerating the key saves
 * the file first and then disconnects the affected clients by token.
 */
package com.zalbeza.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 设备认证。
 *
 * 新设备有两条授权路径：
 *   - 扫二维码：带来的密钥与本机二维码密钥一致就直接过
 *   - 电视上点允许：通过无障碍服务弹卡片给人点，点允许才授权
 * 授权成功后本端发一个随机设备令牌，之后凭令牌识别已授权设备。
 *
 * 持久化：filesDir/devices.json。最近点拒绝过的 IP 60 秒内不再弹卡
 */
object Auth {
    data class Device(val token: String, val name: String, val via: String, val added: Long)

    /** 授权结果：允许时带设备令牌，拒绝时带原因 */
    sealed class Approval {
        data class Allowed(val token: String) : Approval()
        data class Refused(val reason: Msg) : Approval()
    }

    private lateinit var file: File
    private val devices = mutableListOf<Device>()
    private var pairingKey: String = ""
    private val refusedAt = HashMap<String, Long>()
    /* 同一时刻只弹一张授权卡片：正在等人点时，其他申请直接提示繁忙 */
    private var confirming = false
    private val random = SecureRandom()

    @Synchronized
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "devices.json")
        if (!file.exists()) {
            pairingKey = newSecret()
            save()
            return
        }
        // A missing or malformed file, or a missing field, throws out of init and nothing further
        // is loaded.
        val json = JSONObject(file.readText())
        pairingKey = json.getString("pairingKey")
        val arr = json.getJSONArray("devices")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            /* 授权方式若存的是中文字串，转成英文代号 */
            var via = o.getString("via")
            // Values other than these two labels are kept unchanged.
            if (via == "扫码") via = "qr"
            else if (via == "电视允许") via = "tv"
            val name = o.getString("name")
            Privacy.note(name)
            devices.add(
                Device(
                    token = o.getString("token"),
                    name = name,
                    via = via,
                    added = o.getLong("added")
                )
            )
        }
    }

    @Synchronized
    fun pairingKey(): String = pairingKey

    @Synchronized
    fun devices(): List<Device> = devices.toList()

    @Synchronized
    fun device(token: String?): Device? =
        if (token == null) null else devices.firstOrNull { equal(it.token, token) }

    /** 扫码授权：密钥正确就登记新设备并返回令牌，否则返回 null */
    @Synchronized
    fun pairWithKey(key: String, name: String): String? {
        // On a mismatch nothing is stored and the caller gets null.
        if (!equal(key, pairingKey)) return null
        return add(name, "qr")
    }

    /**
     * 电视上确认授权：通过无障碍服务弹一张授权卡片，显示设备名和 IP。
     *
     * 没无障碍服务、刚被拒绝过或已有卡片在等人点时直接拒绝。点允许就登记
     * 设备并返回令牌，点拒绝则记下该 IP 的拒绝时间
     */
    suspend fun requestApproval(name: String, ip: String): Approval {
        Privacy.note(name)
        val service: BbAccessibilityService
        synchronized(this) {
            /* 刚拒绝过的重连直接否决，不弹卡 */
            val last = refusedAt[ip]
            // For example, a refusal at time t blocks a request from that IP at t+59,999 ms but
            // lets one through at t+60,000 ms.
            if (last != null && System.currentTimeMillis() - last < 60_000)
                return Approval.Refused(Msg(R.string.pair_refused_recently))
            /* 上一个授权还在等人点，这个不等不累积 */
            if (confirming)
                return Approval.Refused(Msg(R.string.pair_busy))
            service = BbAccessibilityService.instance
                ?: return Approval.Refused(Msg(R.string.pair_no_a11y))
            /* 先占住弹卡位，别让另一台的申请在等待期间插进来 */
            confirming = true
        }
        val accept: Boolean?
        try {
            val appCtx = Lang.ctx(App.ctx, Lang.app(App.ctx))
            // A name starting with Mac or Windows gets the computer icon, and any other name gets
            // the phone icon.
            val isComputer = name.startsWith("Mac") || name.startsWith("Windows")
            accept = service.prompt(
                if (isComputer) R.drawable.ic_mac else R.drawable.ic_phone,
                Ui.DARK,
                appCtx.getString(R.string.pair_prompt, name),
                ip,
                appCtx.getString(R.string.pair_allow),
            )
        } finally {
            // Runs even if the prompt throws or the coroutine is cancelled, so the prompt slot is
            // always freed.
            synchronized(this) { confirming = false }
        }
        // A null answer is reported the same way as a missing service, and no refusal time is
        // recorded.
        if (accept == null)
            return Approval.Refused(Msg(R.string.pair_no_a11y))
        if (!accept) {
            // Only an explicit refusal starts the 60-second block for this IP.
            synchronized(this) { refusedAt[ip] = System.currentTimeMillis() }
        }
        Diag.log("授权请求：$name（$ip）" + if (accept) "已允许" else "未允许")
        // add takes the lock itself, so it is safe to call here outside the synchronized block.
        return if (accept) Approval.Allowed(add(name, "tv"))
        else Approval.Refused(Msg(R.string.pair_denied))
    }

    @Synchronized
    fun remove(token: String) {
        // The file is rewritten even when no device matched.
        devices.removeAll { it.token == token }
        save()
        Clients.disconnect(token)
    }

    @Synchronized
    fun regenerate() {
        pairingKey = newSecret()
        // Tokens are copied before clearing, so their clients can still be disconnected after the
        // list is saved empty.
        val tokens = devices.map { it.token }
        devices.clear()
        save()
        tokens.forEach { Clients.disconnect(it) }
        Diag.log("已重新生成二维码，所有设备需要重新授权")
    }

    @Synchronized
    private fun add(name: String, via: String): String {
        Privacy.note(name)
        val token = newSecret()
        devices.add(Device(token, name, via, System.currentTimeMillis()))
        save()
        Diag.log("新设备已授权：$name（$via）")
        return token
    }

    /**
     * Has no lock of its own; every caller (init, add, remove, regenerate) already holds it. The
     * whole file is rewritten each time.
     */
    private fun save() {
        val json = JSONObject()
            .put("pairingKey", pairingKey)
            .put(
                "devices", JSONArray(
                    devices.map {
                        JSONObject()
                            .put("token", it.token)
                            .put("name", it.name)
                            .put("via", it.via)
                            .put("added", it.added)
                    }
                )
            )
        file.writeText(json.toString())
    }

    private fun newSecret(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so the result is always 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** 常量时间字串比对，用于密钥和令牌 */
    private fun equal(a: String, b: String): Boolean {
        // Strings of different byte lengths compare as unequal.
        return MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }
}
