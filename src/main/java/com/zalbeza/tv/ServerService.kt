/*
 * The foreground service that keeps the TV reachable: a Ktor CIO server on Net.PORT (all
 * interfaces) with WebSockets, every call gated by guardRequest, plus the LAN peers and the launch
 * update check. Handlers run on Ktor's threads; blocking work moves to Dispatchers.IO, and only
 * on-screen work is posted to the main looper. Replies are JSON, and a Msg in them is rendered in
 * the client's language (?lang=).
 */
package com.zalbeza.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * onCreate sets up everything once, and onStartCommand only returns START_STICKY, so a restart by
 * the system runs onCreate again. onDestroy cancels the restore timer, then stops the peers, then
 * stops the server.
 */
class ServerService : Service() {
    companion object {
        /**
         * Written only by restoreAccessibility. It is set before the first broadcast and cleared
         * in a finally block, so a failed restore does not leave it true.
         */
        @Volatile
        var restoringAccessibility = false

        /** The port the server takes; tests move it off Net.PORT. */
        @Volatile
        internal var port = Net.PORT

        /**
         * Channel id and notification id of the foreground notification; the id is passed to
         * startForeground.
         */
        private const val CHANNEL = "server"
        private const val NOTIFICATION = 1
        /** The accessibility service gets this long to come up by itself before it is restored. */
        private const val RESTORE_AFTER_MS = 10_000L
    }

    /**
     * Null when the server failed to start, so onDestroy skips stopping it.
     */
    private var server: EmbeddedServer<*, *>? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept as one Runnable instance so that onDestroy can remove exactly this pending callback.
     */
    private val restore = Runnable { restoreAccessibility() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs first, so the notification is up before the server, the peers and the update check
        // start.
        foreground()
        try {
            // wait = false makes start return at once instead of blocking onCreate on the main
            // thread.
            server = embeddedServer(CIO, port = port, host = "0.0.0.0") { module() }.start(wait = false)
            Diag.result("服务", "端口 $port 已就绪")
        } catch (e: Exception) {
            // Most often another program holds the port.
            Diag.result("服务", "端口 $port 启动失败：$e")
            Diag.log("服务启动失败：$e")
        }
        Peers.start(this)
        // The address advertised is the one Net.ip returns now; it is not advertised again from
        // here if it changes.
        Peers.advertise(TvState.tvName(this), Net.ip())
        Update.checkOnLaunch(this)
        // Restoring is checked only once, RESTORE_AFTER_MS after creation.
        main.postDelayed(restore, RESTORE_AFTER_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        // Cancels a restore that has not run yet, so it cannot start after the service is gone.
        main.removeCallbacks(restore)
        Peers.stop()
        // Gives the server a 200 ms grace period and at most 1 s to stop.
        server?.stop(200, 1_000)
        server = null
        super.onDestroy()
    }

    private fun foreground() {
        // Channels exist only from Android O; creating a channel that already exists does not make
        // a second one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val n = builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.notif_running))
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Android Q the foreground service type is passed with the notification.
            startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIFICATION, n)
    }

    private fun Application.module() {
        install(WebSockets)
        // The Plugins phase runs before routing handles the call, so guardRequest sees every
        // request, including the WebSocket upgrade, before any route does.
        intercept(ApplicationCallPipeline.Plugins) { guardRequest() }
        routing { routes() }
    }

    private fun Route.routes() {
        get("/") {
            call.json(JSONObject().put("name", TvState.tvName(this@ServerService)).put("version", BuildConfig.VERSION_NAME))
        }
        post("/api/pair") {
            val q = call.request.queryParameters
            // A null token, from a wrong or expired key, is answered with 403 and pair_qr_expired.
            val token = Auth.pairWithKey(q["key"].orEmpty(), deviceName(q["name"]))
            if (token == null) reply(false to Msg(R.string.pair_qr_expired), HttpStatusCode.Forbidden)
            else call.json(JSONObject().put("ok", true).put("token", token))
        }
        post("/api/pair/request") {
            val name = deviceName(call.request.queryParameters["name"])
            // The caller's remote address goes with the request, and the result decides between a
            // token and a 403 with the refusal's reason.
            when (val a = Auth.requestApproval(name, call.request.origin.remoteAddress)) {
                is Auth.Approval.Allowed -> call.json(JSONObject().put("ok", true).put("token", a.token))
                is Auth.Approval.Refused -> reply(false to a.reason, HttpStatusCode.Forbidden)
            }
        }
        get("/api/status") {
            call.respondText(statusJson().toString(), ContentType.Application.Json)
        }
        get("/api/export") {
            call.respondText(exportText())
        }
        post("/api/key/{key}") {
            val name = call.parameters["key"].orEmpty()
            // Matches an entry's name in any letter case; an unknown name gets a 404 that names
            // it.
            val key = Key.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: return@post call.json(JSONObject().put("ok", false).put("msg", "unknown key: $name"),
                    HttpStatusCode.NotFound)
            // attributes[...] throws when the attribute is missing, so this route depends on it
            // having been set earlier in the pipeline.
            val device = call.attributes[DeviceKey]
            // The key is sent on the IO dispatcher; the result is a success flag, the text for the
            // log and the reply, and an optional Msg.
            val (ok, text, msg) = withContext(Dispatchers.IO) { dispatchKey(key) }
            Diag.key("${key.name}：$text")
            if (ok) {
                // showDeviceKey runs on the main looper because it works on the screen; its errors
                // are only logged, so the main thread keeps running.
                main.post {
                    try { showDeviceKey(key, device) } catch (e: Exception) { Diag.log("按键提示失败：$e") }
                }
                // Volume and mute show in the state.
                Clients.broadcast()
            }
            // A missing Msg becomes an empty string.
            call.json(JSONObject().put("ok", ok).put("result", text).put("msg", msg?.text(lang()) ?: ""))
        }
        post("/api/text") {
            // Decoded with the charset named in Content-Type, or UTF-8 when none is given.
            val body = String(call.receive<ByteArray>(), call.request.contentCharset() ?: Charsets.UTF_8)
            reply(withContext(Dispatchers.IO) { textResult { setText(body) } })
        }
        post("/api/text/enter") {
            reply(withContext(Dispatchers.IO) { textResult { editorAction() } })
        }
        post("/api/mouse/{op}") {
            val q = call.request.queryParameters
            // A missing or non-numeric offset counts as 0.
            val dx = q["dx"]?.toIntOrNull() ?: 0
            val dy = q["dy"]?.toIntOrNull() ?: 0
            // The accessibility service is a visual context, so its screen size is the real one.
            val ctx: Context = BbAccessibilityService.instance ?: this@ServerService
            val result = try {
                withContext(Dispatchers.IO) {
                    // Ops that return nothing reply with "", a null from up also becomes "", and
                    // an unknown op gives null, which becomes a 404.
                    when (call.parameters["op"]) {
                        "open" -> Mouse.open(ctx).let { "" }
                        "move" -> Mouse.move(ctx, dx, dy).let { "" }
                        "click" -> Mouse.click(ctx)
                        "down" -> Mouse.down(ctx).let { "" }
                        "up" -> Mouse.up(ctx).orEmpty()
                        "scroll" -> Mouse.scroll(ctx, dy)
                        "close" -> Mouse.close().let { "" }
                        else -> null
                    }
                }
            } catch (e: KeyFailed) {
                // Only KeyFailed turns into a false reply; any other exception leaves the handler.
                return@post reply(false to e.msg)
            }
            if (result == null) call.json(JSONObject().put("ok", false).put("msg", "unknown op"), HttpStatusCode.NotFound)
            else call.json(JSONObject().put("ok", true).put("result", result))
        }
        post("/api/push/{id}") {
            // The route pattern always contains {id}, so the !! only asserts the path segment.
            reply(attempt { receivePush(call.parameters["id"]!!) })
        }
        post("/api/push/{id}/install") {
            // Install and open make blocking package manager calls, so they run on the IO
            // dispatcher.
            reply(withContext(Dispatchers.IO) { attempt { installPush() } })
        }
        post("/api/push/{id}/open") {
            reply(withContext(Dispatchers.IO) { attempt { openPush() } })
        }
        webSocket("/ws") { serveClients() }
    }

    /** The name a device pairs under; a blank one is stored as ua_unknown_device. */
    private fun deviceName(raw: String?): String =
        raw?.trim()?.take(64)?.takeIf { it.isNotEmpty() } ?: getString(R.string.ua_unknown_device)

    /**
     * The context whose resources render this client's Msg texts, chosen by the lang query
     * parameter.
     */
    private fun RoutingContext.lang(): Context = Lang.ctx(App.ctx, Lang.of(call.request.queryParameters["lang"]))

    private suspend fun ApplicationCall.json(o: JSONObject, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(o.toString(), ContentType.Application.Json, status)

    /** Sends a success flag and its Msg, rendered in the client's language. */
    private suspend fun RoutingContext.reply(r: Pair<Boolean, Msg>, status: HttpStatusCode = HttpStatusCode.OK) =
        call.json(JSONObject().put("ok", r.first).put("msg", r.second.text(lang())), status)

    /**
     * Only KeyFailed becomes a false result with its Msg; other exceptions pass through to the
     * caller.
     */
    private inline fun attempt(action: () -> Msg): Pair<Boolean, Msg> =
        try { true to action() } catch (e: KeyFailed) { false to e.msg }

    /**
     * The TV can leave our accessibility service enabled but not running (after a crash). With
     * Wi-Fi ADB as the remote mode, the service is switched off and on again through ADB's shell,
     * which may write secure settings; restoringAccessibility is true meanwhile.
     */
    private fun restoreAccessibility() {
        val me = ComponentName(this, BbAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotEmpty() }
        // Entries are compared as ComponentNames, so both the short and the full class form of our
        // name match.
        val ours = enabled.filter { ComponentName.unflattenFromString(it) == me }
        // Runs only when our service is listed, it is not running, and the remote mode is ADB.
        if (ours.isEmpty() || BbAccessibilityService.instance != null || Remote.mode() != Remote.Mode.ADB) return
        restoringAccessibility = true
        Clients.broadcast()
        thread {
            try {
                val others = enabled - ours.toSet()
                // With enabled = [a, ours], the first command writes just 'a' and the second
                // writes 'a:ours' back; when ours is the only entry, the setting is deleted first.
                // Switching the service off and then on again is what makes the system start it.
                val off = if (others.isEmpty()) "settings delete secure enabled_accessibility_services"
                    else "settings put secure enabled_accessibility_services '${others.joinToString(":")}'"
                Adb.openShell(this).use {
                    // One shell line runs all the commands; the trailing exit ends the shell, and
                    // readAll waits for that.
                    it.write("$off; settings put secure enabled_accessibility_services '${enabled.joinToString(":")}'; " +
                        "settings put secure accessibility_enabled 1; exit\n")
                    it.readAll()
                }
                var waited = 0
                // Polls every 200 ms for up to 10 s, that is at most 50 checks, before logging
                // whether the service came up.
                while (BbAccessibilityService.instance == null && waited < 10_000) { Thread.sleep(200); waited += 200 }
                Diag.log(if (BbAccessibilityService.instance != null) "无障碍服务已恢复" else "无障碍服务恢复后仍未运行")
            } catch (e: Exception) {
                Diag.log("恢复无障碍服务失败：$e")
            } finally {
                restoringAccessibility = false
                Clients.broadcast()
            }
        }
    }
}
