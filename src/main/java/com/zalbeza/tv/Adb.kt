package com.zalbeza.tv

import android.content.Context
import dadb.AdbKeyPair
import dadb.AdbShellStream
import dadb.AdbStream
import dadb.Dadb
import java.io.File

/**
 * Wi-Fi ADB to the TV's own adbd. Each call opens its own connection, so a daemon that went
 * away shows as a refused connect. Host and port are the prefs adbHost / adbPort.
 */
object Adb {
    private var keys: AdbKeyPair? = null

    /** Connects and runs a harmless command; dadb's ConnectException / AdbConnectException pass through. */
    fun probe(ctx: Context) {
        exec(ctx, "echo ok")
    }

    fun keyevent(ctx: Context, code: Int): String {
        exec(ctx, "input keyevent $code")
        return "ADB keyevent $code"
    }

    fun tap(ctx: Context, x: Int, y: Int) {
        exec(ctx, "input tap $x $y")
    }

    fun swipe(ctx: Context, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int) {
        exec(ctx, "input swipe $x1 $y1 $x2 $y2 $durationMs")
    }

    /** An interactive shell; closing it also closes its connection. */
    fun openShell(ctx: Context): AdbShellStream {
        val d = dadb(ctx)
        val s = try { d.open("shell,v2,raw:") } catch (e: Exception) { d.close(); throw e }
        return AdbShellStream(object : AdbStream {
            override val source get() = s.source
            override val sink get() = s.sink
            override fun close() { try { s.close() } finally { d.close() } }
        })
    }

    /** Runs [cmd] in a shell; a non-zero exit becomes [KeyFailed]. */
    private fun exec(ctx: Context, cmd: String) {
        val r = dadb(ctx).use { it.shell(cmd) }
        if (r.exitCode != 0)
            throw KeyFailed(Msg(R.string.adb_failed, Msg(R.string.adb_exit_code, r.exitCode), r.allOutput.trim()))
    }

    private fun dadb(ctx: Context): Dadb {
        val p = ctx.getSharedPreferences("zalbeza", Context.MODE_PRIVATE)
        return Dadb.create(p.getString("adbHost", "127.0.0.1")!!, p.getInt("adbPort", 5555), keyPair(ctx), 3000, 10_000)
    }

    /** The key pair in filesDir, made on first use. */
    @Synchronized
    private fun keyPair(ctx: Context): AdbKeyPair = keys ?: run {
        val priv = File(ctx.filesDir, "adbkey")
        val pub = File(ctx.filesDir, "adbkey.pub")
        if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub)
        AdbKeyPair.read(priv, pub).also { keys = it }
    }
}
