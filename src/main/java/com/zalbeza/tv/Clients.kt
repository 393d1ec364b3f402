/*
 * Keeps the open WebSockets, each with its device and language. Every socket gets the TvState at
 * once, again on each broadcast, and whenever a periodic look finds the state changed (peers,
 * volume and settings change without telling anyone).
 */
package com.zalbeza.tv

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CopyOnWriteArrayList

object Clients {
    private const val LOOK_MS = 5_000L

    private class Client(val session: DefaultWebSocketServerSession, val device: Auth.Device, val lang: String) {
        /** Conflated, so a burst of broadcasts sends one state. */
        val wake = Channel<Unit>(Channel.CONFLATED)
    }

    private val clients = CopyOnWriteArrayList<Client>()

    /** Sends the state until the socket closes; what the client sends is ignored. */
    suspend fun serve(session: DefaultWebSocketServerSession, device: Auth.Device, lang: String) {
        val me = Client(session, device, lang)
        clients += me
        Diag.log("遥控端已连接：${device.name}")
        // Wakes this socket too, so the first state goes out at once.
        broadcast()
        val sender = session.launch {
            var last = ""
            var failed = ""
            while (true) {
                val woken = withTimeoutOrNull(LOOK_MS) { me.wake.receive() } != null
                val text = try {
                    withContext(Dispatchers.IO) { TvState.read(Lang.ctx(App.ctx, lang)).json().toString() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A lasting failure is logged once, not on every look.
                    if ("$e" != failed) Diag.log("读取电视状态失败：$e")
                    failed = "$e"
                    continue
                }
                if (woken || text != last) session.send(Frame.Text(text))
                last = text
            }
        }
        try {
            session.incoming.consumeEach {}
        } finally {
            sender.cancel()
            clients -= me
            Diag.log("遥控端已断开：${device.name}")
            broadcast()
        }
    }

    /** Wakes every socket to send the state again; safe from any thread and under any lock. */
    fun broadcast() {
        clients.forEach { it.wake.trySend(Unit) }
    }

    fun names(): List<String> = clients.map { it.device }.distinctBy { it.token }.map { it.name }

    /** Closes the sockets of the device with this token (removed or re-keyed). */
    fun disconnect(token: String) {
        val gone = clients.filter { it.device.token == token }
        if (gone.isEmpty()) return
        clients.removeAll(gone.toSet())
        gone.forEach { c ->
            c.session.launch { c.session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unpaired")) }
        }
        broadcast()
    }
}
