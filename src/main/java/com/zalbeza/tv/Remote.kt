package com.zalbeza.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock

import dadb.AdbConnectException

import java.net.ConnectException

import kotlin.concurrent.thread

/**
 * The television remote: sends keys through the chosen method (Sony IRCC or Wi-Fi ADB),
 * so the screens and the phone apps do not have to know which one is in use.
 */
object Remote {

    enum class Mode(val label: Int) {
        STANDARD(R.string.mode_standard),
        IRCC(R.string.mode_ircc),
        ADB(R.string.mode_adb)
    }

    /** Whether this device reports Sony as its manufacturer. */
    val sony = Build.MANUFACTURER.equals("Sony", ignoreCase = true)

    // The failure of the last attempt, whether an attempt is running, and how long the last
    // one took.
    @Volatile var error: Msg? = null
        private set
    @Volatile var connecting = false
        private set
    @Volatile var connectMs = 0L
        private set

    private lateinit var app: Context

    fun init(ctx: Context) {
        app = ctx
    }

    fun mode(): Mode =
        Mode.valueOf(prefs().getString("remoteMode", Mode.STANDARD.name)!!)

    fun setMode(mode: Mode) {
        Mouse.close()
        prefs().edit().putString("remoteMode", mode.name).apply()
        Diag.log("遥控方式改为 ${Lang.log(mode.label)}")
        error = null
        // Choosing a method ends whatever wait was running.
        connecting = false
        connect()
        changed()
    }

    /** Bumped on every connect, so probe threads that are no longer current drop their results. */
    @Volatile private var generation = 0

    /**
     * Probes the chosen method. While the connection is refused, it is tried again after
     * 15 seconds, up to [attempts] times in all.
     */
    fun connect(attempts: Int = 1) {
        val mode = mode()
        val mine = ++generation
        if (mode == Mode.STANDARD) return
        connecting = true
        changed()
        thread {
            for (attempt in 1..attempts) {
                val t0 = SystemClock.elapsedRealtime()
                var refused: Boolean
                var failure: Msg? = null
                try {
                    if (mode == Mode.IRCC) Ircc.probe(app) else Adb.probe(app)
                    refused = false
                } catch (e: Exception) {
                    refused = e is ConnectException
                    failure = reason(mode, e)
                }
                if (mine != generation) return@thread
                error = failure
                connectMs = SystemClock.elapsedRealtime() - t0
                Diag.result("", Lang.log(mode.label) + (failure?.let { Lang.log(it) } ?: connectMs.toString()))
                if (!refused || attempt == attempts) break
                Thread.sleep(15_000)
                if (mine != generation) return@thread
            }
            connecting = false
            changed()
        }
    }

    /**
     * Press a key through the chosen method. Throws while a probe is running, after a failed
     * probe, or when the method cannot carry the key.
     */
    fun send(key: Key): String {
        if (connecting) throw KeyFailed(Msg(R.string.remote_connecting))
        error?.let { throw KeyFailed(Msg(R.string.remote_down, it)) }
        val mode = mode()
        return try {
            if (mode == Mode.IRCC) Ircc.send(app, key) else Adb.keyevent(app, key.code)
        } catch (e: KeyFailed) {
            throw e
        } catch (e: Exception) {
            val msg = reason(mode, e)
            error = msg
            Diag.result("", Lang.log(mode.label) + Lang.log(msg))
            changed()
            throw KeyFailed(Msg(R.string.remote_down, msg))
        }
    }

    /** Records a failed Wi-Fi ADB command and turns it into a [KeyFailed]. */
    fun adbFailed(e: Exception): KeyFailed {
        if (e is KeyFailed) return e
        val msg = reason(Mode.ADB, e)
        error = msg
        Diag.result("", Lang.log(Mode.ADB.label) + Lang.log(msg))
        changed()
        return KeyFailed(Msg(R.string.remote_down, msg))
    }

    private fun reason(mode: Mode, e: Exception): Msg = when {
        e is KeyFailed -> e.msg
        mode == Mode.IRCC && e is ConnectException -> Msg(R.string.remote_ircc_off)
        mode == Mode.IRCC && (e.message ?: "").contains("403") -> Msg(R.string.remote_ircc_bad_key)
        // A failed handshake means the device turned the connection away, not that the port
        // is closed.
        mode == Mode.ADB && e is AdbConnectException && (e.message ?: "").contains("handshake") ->
            Msg(R.string.remote_adb_not_allowed)
        mode == Mode.ADB && (e is ConnectException || e is AdbConnectException) ->
            Msg(R.string.remote_adb_port_closed)
        else -> Msg(R.string.raw, e.toString())
    }

    private fun changed() = Clients.broadcast()

    private fun prefs(): SharedPreferences = app.getSharedPreferences("zalbeza", Context.MODE_PRIVATE)
}
