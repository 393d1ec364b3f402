/*
 * Runs the real ServerService on a port picked for each test and calls it with the JDK HttpClient,
 * raw sockets and a WebSocket. Clients pair with the current key and then send the returned token
 * in the X-BB-Token header. A lang parameter makes error messages come back in that language,
 * checked against strings from Lang.ctx. Further tests cover the Host check, key dispatch and its
 * effect on TV state, the state stream over /ws, the status and export routes, and mDNS discovery
 * and advertising through Peers and JmDNS.
 */
package com.zalbeza.tv

import com.zalbeza.tv.stubs.Mdns
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The routes through the real server on a free port. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private lateinit var service: ServerService
    private val http = HttpClient.newHttpClient()
    /**
     * Binding port 0 and closing the socket at once yields a free port number for this test's
     * server.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun start() {
        // The static port is written before the service is created.
        ServerService.port = port
        service = Robolectric.buildService(ServerService::class.java).create().get()
    }

    @After
    fun stop() = service.onDestroy()

    /**
     * Sends a bodiless request to loopback, adds the token header only when one is given, and
     * returns the status code and body text.
     */
    private fun call(method: String, path: String, token: String? = null): Pair<Int, String> {
        val b = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, HttpRequest.BodyPublishers.noBody())
        token?.let { b.header("X-BB-Token", it) }
        val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        return r.statusCode() to r.body()
    }

    /**
     * Pairs with the key the server expects and returns the token from the JSON answer.
     */
    private fun pair(): String =
        JSONObject(call("POST", "/api/pair?key=${Auth.pairingKey()}&name=Pixel").second).getString("token")

    /**
     * The expected Chinese text for an id, read through the same Lang.ctx that the server is
     * expected to use for lang=zh.
     */
    private fun zh(id: Int) = Lang.ctx(App.ctx, "zh-CN").getString(id)

    @Test
    fun pairsByQrKeyAndAWrongKeyGets403() {
        assertEquals("Pixel", Auth.device(pair())!!.name)
        // 0123 is not the current key, so pairing answers 403 with the expired-QR message in
        // Chinese.
        val (code, body) = call("POST", "/api/pair?key=0123&name=Pixel&lang=zh")
        assertEquals(403, code)
        assertEquals(zh(R.string.pair_qr_expired), JSONObject(body).getString("msg"))
    }

    @Test
    fun foreignHostGets403AndNoTokenGets401() {
        // A raw socket lets the request carry a Host header of the test's choice; only the status
        // line is read.
        val status = Socket("127.0.0.1", port).use {
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: evil.example\r\nConnection: close\r\n\r\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        assertTrue(status, status.contains(" 403"))
        // Both a missing token and an unknown one answer 401.
        assertEquals(401, call("GET", "/api/status").first)
        assertEquals(401, call("GET", "/api/status", "not-a-token").first)
    }

    @Test
    fun keyReachesDispatchAndFailuresComeBackInTheClientsLanguage() {
        val token = pair()
        // The state that the clients get reads the TV's volume through its own Context.
        fun state() = TvState.read(Lang.ctx(App.ctx, "en"))
        val before = state().volume
        val up = JSONObject(call("POST", "/api/key/VOL_UP", token).second)
        assertTrue(up.getBoolean("ok"))
        // VOL_UP must raise the volume, be logged in Diag's key history and answer ok; MUTE must
        // set muted.
        assertTrue(state().volume > before)
        assertTrue(Diag.keys().last().contains("VOL_UP"))
        call("POST", "/api/key/MUTE", token)
        assertTrue(state().muted)
        // No accessibility service runs here, so HOME fails with its Msg.
        val home = JSONObject(call("POST", "/api/key/HOME?lang=zh", token).second)
        assertEquals(false, home.getBoolean("ok"))
        assertEquals(zh(R.string.a11y_off), home.getString("msg"))
        // An unknown key name answers 404 rather than a failure message.
        assertEquals(404, call("POST", "/api/key/NOPE", token).first)
    }

    @Test
    fun socketGetsStateAtOnceAndOnEveryBroadcast() {
        // The listener runs on the HttpClient's threads, so messages are handed to the test thread
        // through a blocking queue.
        val got = LinkedBlockingQueue<JSONObject>()
        val listener = object : WebSocket.Listener {
            val text = StringBuilder()
            // Text can arrive in several fragments, so they are joined until last is true.
            // request(1) asks for the next message; returning null marks the data as handled.
            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) got.put(JSONObject(text.toString())).also { text.clear() }
                ws.request(1)
                return null
            }
        }
        // The token goes in the handshake headers, and lang=zh selects Chinese labels in the
        // state.
        val ws = http.newWebSocketBuilder().header("X-BB-Token", pair())
            .buildAsync(URI("ws://127.0.0.1:$port/ws?lang=zh"), listener).join()
        // The first state must arrive within 10 s with no action, and names the paired client.
        val first = got.poll(10, SECONDS)!!
        assertEquals("state", first.getString("type"))
        assertEquals("Pixel", first.getJSONArray("clientNames").getString(0))
        assertEquals(zh(R.string.mode_standard), first.getJSONObject("remote").getString("label"))
        // The state is unchanged, so only the broadcast can send it again within the 5 s look.
        Clients.broadcast()
        assertNotNull(got.poll(3, SECONDS))
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }

    @Test
    fun statusAndExportAnswer() {
        val token = pair()
        val (code, body) = call("GET", "/api/status", token)
        assertEquals(200, code)
        JSONObject(body)
        val (code2, text) = call("GET", "/api/export", token)
        assertEquals(200, code2)
        assertTrue(text.isNotBlank())
    }

    @Test
    fun peersFoundAndThisTvAdvertisedOverMdns() {
        val type = "_zalbeza._tcp.local."
        // A second JmDNS instance on the LAN address plays another TV that registers the same
        // service type.
        val other = JmDNS.create(Mdns.lanAddress(), "other-tv")
        try {
            other.registerService(ServiceInfo.create(type, "Other TV", 6688, ""))
            Peers.advertise("BB Test TV", "192.168.1.23")
            var waited = 0
            // Polls every 200 ms for up to 20 s until Peers lists the other TV.
            while (Peers.list().none { it.name == "Other TV" } && waited < 20_000) { Thread.sleep(200); waited += 200 }
            assertEquals(6688, Peers.list().single { it.name == "Other TV" }.port)
            // The other instance must resolve this TV's advertised service within 10 s.
            assertNotNull(other.getServiceInfo(type, "BB Test TV", 10_000))
        } finally {
            other.close()
        }
    }
}
