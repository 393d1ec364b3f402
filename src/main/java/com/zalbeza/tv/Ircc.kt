package com.zalbeza.tv

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// IRCC：经电视本机的 HTTP 接口发送遥控码。
object Ircc {

    private const val BASE = "http://127.0.0.1"
    /**
     * Empty means the table has not been fetched yet or was cleared by setPsk.
     */
    private var codes: Map<String, String> = emptyMap()

    /**
     * Returns an empty string when no key is stored; the !! holds because the default passed is
     * non-null.
     */
    fun psk(ctx: Context): String = prefs(ctx).getString("psk", "")!!

    fun setPsk(ctx: Context, value: String) {
        prefs(ctx).edit().putString("psk", value).apply()
        codes = emptyMap()
    }

    // 用「获取支持的遥控代码」测钥匙是否对;顺手把按钮名录一并取回。
    @Synchronized
    fun probe(ctx: Context) {
        val psk = psk(ctx)
        if (psk.isEmpty()) throw KeyFailed(Msg(R.string.ircc_no_key))
        val res = JSONObject(post("$BASE/sony/system", psk, "application/json", null, """
            {"method":"getRemoteControllerInfo","id":10,"params":[],"version":"1.0"}""".trimIndent()))
        if (res.has("error")) error("电视返回错误 " + res.getJSONArray("error"))
        // Element 1 of the result array holds the list of name/value objects; associate keeps the
        // last value if a name repeats.
        val list = res.getJSONArray("result").getJSONArray(1)
        codes = (0 until list.length()).associate {
            val o = list.getJSONObject(it); o.getString("name") to o.getString("value")
        }
    }

    // 发之前在电视自己的表里按名字查出代码再发。
    @Synchronized
    fun send(ctx: Context, key: Key): String {
        val name = key.ircc ?: throw KeyFailed(Msg(R.string.ircc_no_button, key.name))
        // The table is fetched on first use, so the first send also pays for the probe request.
        if (codes.isEmpty()) probe(ctx)
        val code = codes[name] ?: throw KeyFailed(Msg(R.string.ircc_not_in_table, name))
        val soap = """
            <?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:X_SendIRCC xmlns:u="urn:schemas-sony-com:service:IRCC:1"><IRCCCode>$code</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>""".trimIndent()
        post("$BASE/sony/IRCC", psk(ctx), "text/xml; charset=UTF-8", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", soap)
        return "已发送 $name"
    }

    private fun post(url: String, psk: String, type: String, soapAction: String?, body: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds.
        c.connectTimeout = 3000; c.readTimeout = 5000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        c.setRequestProperty("X-Auth-PSK", psk)
        soapAction?.let { c.setRequestProperty("SOAPACTION", it) }
        body.toByteArray().let { c.outputStream.use { s -> s.write(it) } }
        // Any status other than 200 throws IllegalStateException carrying the code, not KeyFailed.
        if (c.responseCode != 200) error("HTTP ${c.responseCode}")
        return c.inputStream.bufferedReader().readText()
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("zalbeza", Context.MODE_PRIVATE)
}
