package com.zalbeza.tv

import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONException
import org.json.JSONObject

/**
 * Removes the given names and rewrites IPv4 addresses in diagnostic text.
 */
object Privacy {

    private val ipv4 = Regex("""\b(\d{1,3})\.(\d{1,3})\.\d{1,3}\.\d{1,3}\b""")

    // Held out while names are removed and put back at the end.
    private const val APP = "BB Cast"
    private const val APP_HOLD = "\u0000"

    /** Names noted during this session. */
    private val seen = CopyOnWriteArraySet<String>()

    fun note(name: String?) {
        if (name != null && name.isNotBlank()) seen.add(name)
    }

    fun seenNames(): Set<String> = seen

    /**
     * @param names the names to remove from [text]; blank ones are ignored.
     */
    fun scrub(text: String, names: Collection<String>): String {
        var out = text.replace(APP, APP_HOLD)
        // Longest first, so "Lounge" inside "Lounge Telly" does not leave " Telly" behind.
        names
            .filter { it.isNotBlank() }
            .distinct()
            .sortedByDescending { it.length }
            .forEach { out = out.replace(Regex(Regex.escape(it)), "") }
        return ipv4.replace(out) { it.groupValues[1] + "." + it.groupValues[2] }
            .replace(APP_HOLD, APP)
    }

    /**
     * Scrubs the text fields of a diagnostics document in place.
     */
    @Throws(JSONException::class)
    fun scrubDiagnostics(root: JSONObject, names: Collection<String>) {
        root.optJSONObject("app")?.let { app ->
            if (app.has("remoteError")) app.put("remoteError", scrub(app.getString("remoteError"), names))
            if (app.has("updateState")) app.put("updateState", scrub(app.getString("updateState"), names))
        }
        root.optJSONArray("features")?.let { list ->
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                item.put("note", scrub(item.getString("note"), names))
            }
        }
        root.optJSONArray("checks")?.let { list ->
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                item.put("detail", scrub(item.getString("detail"), names))
            }
        }
        for (key in listOf("log", "keys")) {
            root.optJSONArray(key)?.let { list ->
                for (i in 0 until list.length()) list.put(i, scrub(list.getString(i), names))
            }
        }
        if (root.has("crash")) root.put("crash", scrub(root.getString("crash"), names))
    }
}
