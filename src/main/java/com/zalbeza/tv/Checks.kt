/*
 * Builds the self-check report. features() rates four areas (the server port, the input services,
 * install permission and the remote link) as OK, WARN or OFF, each with a note. json() first
 * records a network check in Diag, then gathers app facts, those features, Diag's check results,
 * its log and its keys, and scrubs the whole object before returning it. export() turns that
 * scrubbed JSON into plain text, so both forms carry the same content.
 */
package com.zalbeza.tv

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * The self-check: feature rows from the live state, and the report with Diag's check results, log
 * and keys, as JSON or text, with the noted names and the IPv4 addresses scrubbed.
 */
object Checks {
    /**
     * OK means working, WARN means partly working or still in progress, and OFF means not working.
     */
    enum class State { OK, WARN, OFF }
    class Feature(val id: String, val name: String, val state: State, val note: String)

    /** The port is ours when it cannot be bound; binding only tests it, nothing is sent. */
    private fun serverUp(): Boolean = try {
        /**
         * A successful bind means the port is free, so the server is reported down (false).
         * reuseAddress keeps a port still in TIME_WAIT from reading as taken. use closes the test
         * socket at once.
         */
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(ServerService.port)) }
        false
    } catch (_: IOException) {
        true
    }

    fun features(ctx: Context): List<Feature> {
        val ok = ctx.getString(R.string.feat_ok)
        val up = serverUp()
        // Each missing input service adds one note. Accessibility is not counted as missing while
        // ServerService is restoring it.
        val missing = listOfNotNull(
            R.string.chk_not_enabled.takeUnless { Setup.accessibilityOn(ctx) || ServerService.restoringAccessibility },
            R.string.chk_not_default.takeUnless { Setup.imeIsOurs(ctx) },
        ).map { ctx.getString(it) }
        // Before API 26 there is no per-app install permission to grant, so pushing counts as
        // allowed.
        val installs = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()
        val error = Remote.error
        return listOf(
            Feature("server", ctx.getString(R.string.chk_port), if (up) State.OK else State.OFF,
                if (up) ok else ctx.getString(R.string.feat_server_down)),
            Feature("input", ctx.getString(R.string.feat_input),
                when (missing.size) { 0 -> State.OK; 1 -> State.WARN; else -> State.OFF },
                if (missing.isEmpty()) ok else missing.joinToString(" · ")),
            Feature("push", ctx.getString(R.string.feat_push), if (installs) State.OK else State.WARN,
                if (installs) ok else ctx.getString(R.string.chk_not_allowed)),
            Feature("remote", ctx.getString(R.string.feat_remote),
                when { error != null -> State.OFF; Remote.connecting -> State.WARN; else -> State.OK },
                error?.text(ctx) ?: ctx.getString(if (Remote.connecting) R.string.chk_connecting else Remote.mode().label)),
        )
    }

    fun json(service: ServerService): JSONObject {
        // Recorded before Diag.results() is read below, so the network line is part of this
        // report. trim drops the spaces when the label or the address list is empty.
        Diag.result("网络", "${Net.label(service)} ${Net.localIps().joinToString(" ")}".trim())
        val root = JSONObject()
            .put("app", JSONObject().put("version", BuildConfig.VERSION_NAME).put("versionCode", BuildConfig.VERSION_CODE)
                .put("sdk", Build.VERSION.SDK_INT).put("model", Build.MODEL).put("remoteMode", Remote.mode().name)
                .put("remoteError", Remote.error?.text(service).orEmpty()).put("updateState", Update.diagState()))
            .put("features", JSONArray(features(service).map {
                JSONObject().put("id", it.id).put("name", it.name).put("state", it.state.name).put("note", it.note)
            }))
            .put("checks", JSONArray(Diag.results().map { (name, detail) ->
                JSONObject().put("name", name).put("detail", detail)
            }))
            .put("log", JSONArray(Diag.logLines()))
            .put("keys", JSONArray(Diag.keys()))
        // The scrub works on root itself; its return value is not used.
        Privacy.scrubDiagnostics(root, Privacy.seenNames())
        return root
    }

    /** The same report as plain text. */
    fun export(service: ServerService): String {
        // Built from json(), so the text holds the same scrubbed values as the JSON form.
        val r = json(service)
        val app = r.getJSONObject("app")
        fun JSONObject.rows(key: String, line: (JSONObject) -> String) =
            getJSONArray(key).let { a -> (0 until a.length()).map { line(a.getJSONObject(it)) } }
        fun JSONObject.lines(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
        val sections = listOf(
            "features" to r.rows("features") { "[${it.getString("state")}] ${it.getString("name")}: ${it.getString("note")}" },
            "checks" to r.rows("checks") { "${it.getString("name")}: ${it.getString("detail")}" },
            "log" to r.lines("log"),
            "keys" to r.lines("keys"),
        )
        return buildString {
            appendLine("BB Cast ${app.getString("version")} (${app.getInt("versionCode")}) · Android ${app.getInt("sdk")} · ${app.getString("model")}")
            // trimEnd drops the trailing space when there is no remote error.
            appendLine("remote: ${app.getString("remoteMode")} ${app.getString("remoteError")}".trimEnd())
            appendLine("update: ${app.getString("updateState")}")
            sections.forEach { (title, lines) ->
                appendLine().appendLine("== $title ==")
                lines.forEach { appendLine(it) }
            }
        }
    }
}
