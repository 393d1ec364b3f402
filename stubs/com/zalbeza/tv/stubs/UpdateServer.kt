/*
 * A stand-in, not app code: the update server behind the hosts of BuildConfig.UPDATE_URL, for a
 * machine that has none. It serves over HTTPS, on each host's manifest path, a latest.json naming
 * the APK given at its start, and that APK beside it. At start it makes (once, with keytool) its own
 * certificate for those hosts, a trust store of the JDK's cacerts plus that certificate, and a hosts
 * file mapping the hosts to 127.0.0.1, then prints the JAVA_TOOL_OPTIONS line that lets the app's
 * JVM reach it as those hosts.
 *
 * Arguments: --apk FILE [--code 35] [--name 1.1.3] [--bad-hash] [--fail-first] [--port 443]
 *            [--dir /tmp/bb-update]
 *   --bad-hash    the manifest gives a wrong sha256
 *   --fail-first  the first host answers 503, so the app falls back to the second
 */
package com.zalbeza.tv.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalbeza.tv.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object UpdateServer {
    private const val PASS = "changeit"

    @JvmStatic
    fun main(args: Array<String>) {
        val opt = args.toList()
        fun value(name: String) = opt.indexOf(name).takeIf { it >= 0 }?.let { opt.getOrNull(it + 1) }
        val apk = File(value("--apk") ?: error("--apk FILE is required"))
        val code = value("--code")?.toLong() ?: 35L
        val name = value("--name") ?: "1.1.3"
        val port = value("--port")?.toInt() ?: 443
        val dir = File(value("--dir") ?: "/tmp/bb-update").apply { mkdirs() }
        val sources = BuildConfig.UPDATE_URL.split(',').map { URL(it.trim()) }
        val hosts = sources.map { it.host }.distinct()
        val failFirst = "--fail-first" in opt

        val keys = File(dir, "server.p12")
        val trust = File(dir, "trust.p12")
        if (!keys.exists()) {
            keytool("-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=${hosts[0]}", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
                "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
            keytool("-exportcert", "-alias", "update", "-keystore", keys.path, "-storepass", PASS,
                "-rfc", "-file", File(dir, "update.crt").path)
            File(System.getProperty("java.home"), "lib/security/cacerts").copyTo(trust, overwrite = true)
            keytool("-importcert", "-noprompt", "-alias", "bb-update", "-file", File(dir, "update.crt").path,
                "-keystore", trust.path, "-storepass", PASS)
        }
        // The hosts file replaces DNS in that JVM, so it also names this machine and localhost.
        val me = InetAddress.getLocalHost()
        val hostsFile = File(dir, "hosts")
        hostsFile.writeText("127.0.0.1 localhost ${hosts.joinToString(" ")}\n${me.hostAddress} ${me.hostName}\n")

        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val apkName = "bb-cast-$name.apk"
        val manifest = JSONObject().put("versionCode", code).put("versionName", name).put("url", apkName)
            .put("size", bytes.size).put("sha256", if ("--bad-hash" in opt) sha.reversed() else sha)
            .put("notes", JSONObject().put("en", "Faster pairing and steadier remote keys.")
                .put("zh-CN", "配对更快，遥控按键更稳。").put("zh-TW", "配對更快，遙控按鍵更穩。"))
            .toString(2).toByteArray()

        val ssl = SSLContext.getInstance("TLS")
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keys).use { load(it, PASS.toCharArray()) } }
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS.toCharArray()) }.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress(port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.path
            val source = sources.firstOrNull { it.host == host && path.startsWith(it.path.substringBeforeLast('/') + "/") }
            val (status, body) = when {
                source == null -> 404 to "not found".toByteArray()
                failFirst && host == sources[0].host -> 503 to "down (--fail-first)".toByteArray()
                path == source.path -> 200 to manifest
                path.endsWith("/$apkName") -> 200 to bytes
                else -> 404 to "not found".toByteArray()
            }
            println("${ex.requestMethod} https://$host$path -> $status, ${body.size} bytes")
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        println("Update server on port $port for ${hosts.joinToString()}: ${apk.name} as $name ($code), " +
            "${bytes.size} bytes, sha256 $sha${if ("--bad-hash" in opt) " (manifest gives a wrong one)" else ""}" +
            if (failFirst) "; ${sources[0].host} answers 503" else "")
        println("Start BB Cast with:")
        println("export JAVA_TOOL_OPTIONS=\"-Djdk.net.hosts.file=${hostsFile.path} " +
            "-Djavax.net.ssl.trustStore=${trust.path} -Djavax.net.ssl.trustStorePassword=$PASS\"")
        Thread.currentThread().join()
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(listOf("keytool") + args).inheritIO().start()
        check(p.waitFor() == 0) { "keytool ${args[0]} failed" }
    }
}
