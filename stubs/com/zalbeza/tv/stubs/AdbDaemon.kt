/*
 * A stand-in, not app code: the TV's own adbd behind Wi-Fi debugging. It speaks the ADB wire
 * protocol (24-byte little-endian header with payload checksum and magic; CNXN, AUTH, OPEN, OKAY,
 * WRTE, CLSE) and shell v2 framing, accepts the client's public key when it is offered, runs
 * nothing on this machine, and prints (and keeps) each shell command it receives, answering exit 0.
 *
 * Arguments: [--port 5555] [--refuse]
 *   --refuse  drops the connection during the handshake, as a TV whose user denied the key
 */
package com.zalbeza.tv.stubs

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random

class AdbDaemon(port: Int = 0, private val refuse: Boolean = false) {
    companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        private const val VERSION = 0x01000000
        private const val MAXDATA = 256 * 1024

        @JvmStatic
        fun main(args: Array<String>) {
            val opt = args.toList()
            val port = opt.indexOf("--port").takeIf { it >= 0 }?.let { opt[it + 1].toInt() } ?: 5555
            val d = AdbDaemon(port, "--refuse" in opt).start()
            println("ADB stand-in on 127.0.0.1:${d.port}" + if ("--refuse" in opt) " (refusing the handshake)" else "")
            Thread.currentThread().join()
        }
    }

    private class Message(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** One shell stream: its ids, and the stdin bytes not yet split into packets and lines. */
    private class Shell(val mine: Int, val theirs: Int) {
        var packets = ByteArray(0)
        val line = StringBuilder()
    }

    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val sockets = CopyOnWriteArrayList<Socket>()
    val port get() = server.localPort
    /** Every command received, in order. */
    val commands = CopyOnWriteArrayList<String>()
    /** The exit code each command answers. */
    @Volatile var exit = 0

    private var acceptor: Thread? = null

    fun start(): AdbDaemon {
        acceptor = thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                if (server.isClosed) { s.close(); break }
                sockets += s
                thread(isDaemon = true) { try { serve(s) } catch (_: Exception) {} finally { s.close(); sockets -= s } }
            }
        }
        return this
    }

    /** Returns once the port is closed: no connection is served after it. */
    fun stop() {
        server.close()
        acceptor?.join(2000)
        sockets.forEach { it.close() }
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        var m = read(input)
        check(m.cmd == CNXN) { "expected CNXN" }
        while (true) {
            if (m.cmd == CNXN || m.cmd == AUTH && m.arg0 == 2) send(out, AUTH, 1, 0, Random.nextBytes(20))
            else if (m.cmd == AUTH && m.arg0 == 3) {
                if (refuse) { println("adb: handshake refused"); return }
                send(out, CNXN, VERSION, MAXDATA,
                    "device::ro.product.name=bbtv;ro.product.model=BB TV;ro.product.device=bbtv;features=shell_v2,cmd\u0000".toByteArray())
                break
            }
            m = read(input)
        }
        val shells = HashMap<Int, Shell>()
        var nextId = 1
        while (true) {
            m = read(input)
            when (m.cmd) {
                OPEN -> {
                    val dest = String(m.data).trimEnd('\u0000')
                    if (!dest.startsWith("shell,v2,raw:")) { send(out, CLSE, 0, m.arg0, null); continue }
                    val sh = Shell(nextId++, m.arg0)
                    send(out, OKAY, sh.mine, sh.theirs, null)
                    val cmd = dest.removePrefix("shell,v2,raw:")
                    if (cmd.isEmpty()) shells[sh.mine] = sh
                    else run(out, sh, cmd)
                }
                WRTE -> {
                    val sh = shells[m.arg1] ?: continue
                    // The data is handled before the OKAY, as adbd does, so a client that closes
                    // right after writing still has its last command run.
                    val exited = stdin(out, sh, m.data)
                    send(out, OKAY, sh.mine, sh.theirs, null)
                    if (exited) shells -= sh.mine
                }
                CLSE -> shells -= m.arg1
            }
        }
    }

    /** Runs a one-shot command: echo answers its text, everything else is only recorded. */
    private fun run(out: OutputStream, sh: Shell, cmd: String) {
        val said = cmd.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        said.forEach { record(it) }
        said.filter { it.startsWith("echo") }.forEach { packet(out, sh, 1, (it.removePrefix("echo").trim() + "\n").toByteArray()) }
        packet(out, sh, 3, byteArrayOf(exit.toByte()))
        send(out, CLSE, sh.mine, sh.theirs, null)
    }

    /** Feeds shell v2 packets of an interactive shell; true once it has exited. */
    private fun stdin(out: OutputStream, sh: Shell, data: ByteArray): Boolean {
        sh.packets += data
        while (sh.packets.size >= 5) {
            val len = ByteBuffer.wrap(sh.packets, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (sh.packets.size < 5 + len) break
            val id = sh.packets[0].toInt()
            val body = sh.packets.copyOfRange(5, 5 + len)
            sh.packets = sh.packets.copyOfRange(5 + len, sh.packets.size)
            if (id == 4) return exitShell(out, sh)
            if (id != 0) continue
            for (c in String(body)) {
                if (c != '\n') { sh.line.append(c); continue }
                val parts = sh.line.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                sh.line.clear()
                for (p in parts) if (p == "exit") return exitShell(out, sh) else record(p)
            }
        }
        return false
    }

    private fun exitShell(out: OutputStream, sh: Shell): Boolean {
        packet(out, sh, 3, byteArrayOf(exit.toByte()))
        send(out, CLSE, sh.mine, sh.theirs, null)
        return true
    }

    private fun record(cmd: String) {
        commands += cmd
        println("adb: $cmd")
    }

    private fun packet(out: OutputStream, sh: Shell, id: Int, body: ByteArray) {
        val b = ByteBuffer.allocate(5 + body.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put(id.toByte()).putInt(body.size).put(body)
        send(out, WRTE, sh.mine, sh.theirs, b.array())
    }

    private fun read(input: DataInputStream): Message {
        val h = ByteArray(24).also { input.readFully(it) }
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val a0 = b.int; val a1 = b.int; val len = b.int
        b.int
        check(b.int == cmd.inv()) { "bad magic" }
        return Message(cmd, a0, a1, ByteArray(len).also { input.readFully(it) })
    }

    private fun send(out: OutputStream, cmd: Int, arg0: Int, arg1: Int, data: ByteArray?) {
        val d = data ?: ByteArray(0)
        val b = ByteBuffer.allocate(24 + d.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(d.size)
            .putInt(d.sumOf { it.toInt() and 0xff }).putInt(cmd.inv()).put(d)
        synchronized(out) { out.write(b.array()); out.flush() }
    }
}
