/*
 * A stand-in, not app code: the IRCC web service of a Sony TV, which the app reaches at
 * http://127.0.0.1 (port 80). POST /sony/system getRemoteControllerInfo answers the button table
 * (the IRCC names in Key.kt, each with a made-up code); POST /sony/IRCC X_SendIRCC prints the code
 * it got and its button. A request whose X-Auth-PSK is not the PSK given at the start gets 403.
 *
 * Arguments: PSK [--port 80]
 */
package com.zalbeza.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalbeza.tv.Key
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object IrccServer {
    /** Button name to its code. */
    val codes = Key.entries.mapNotNull { it.ircc }.associateWith {
        Base64.getEncoder().encodeToString("IRCC:$it".toByteArray())
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val psk = args.firstOrNull() ?: error("usage: PSK [--port 80]")
        val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 80
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/sony/system") { ex -> handle(ex, psk) { body ->
            val req = JSONObject(body)
            val res = JSONObject().put("id", req.opt("id"))
            if (req.optString("method") != "getRemoteControllerInfo")
                return@handle "application/json" to res.put("error", JSONArray().put(12).put(req.optString("method"))).toString()
            val list = JSONArray()
            codes.forEach { (name, value) -> list.put(JSONObject().put("name", name).put("value", value)) }
            "application/json" to res.put("result", JSONArray()
                .put(JSONObject().put("bundled", true).put("type", "IR_REMOTE_BUNDLE_TYPE_AEP_N")).put(list)).toString()
        } }
        server.createContext("/sony/IRCC") { ex -> handle(ex, psk) { body ->
            val code = Regex("<IRCCCode>(.*?)</IRCCCode>").find(body)?.groupValues?.get(1) ?: ""
            println("ircc: $code (${codes.entries.firstOrNull { it.value == code }?.key ?: "unknown"})")
            "text/xml; charset=UTF-8" to """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:X_SendIRCCResponse xmlns:u="urn:schemas-sony-com:service:IRCC:1"></u:X_SendIRCCResponse></s:Body></s:Envelope>"""
        } }
        server.start()
        println("IRCC stand-in on http://127.0.0.1:$port (PSK $psk)")
    }

    /** POST only; a wrong PSK gets 403 before the body is looked at. */
    private fun handle(ex: HttpExchange, psk: String, answer: (String) -> Pair<String, String>) {
        ex.use {
            val body = ex.requestBody.readBytes().decodeToString()
            val status = when {
                ex.requestMethod != "POST" -> 405
                ex.requestHeaders.getFirst("X-Auth-PSK") != psk -> 403
                else -> 200
            }
            if (status != 200) {
                println("ircc: ${ex.requestURI.path} refused with $status")
                ex.sendResponseHeaders(status, -1)
                return
            }
            val (type, text) = answer(body)
            val bytes = text.toByteArray()
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }
}
