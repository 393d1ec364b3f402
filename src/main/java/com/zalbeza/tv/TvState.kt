/*
 * Collects the TV's current readiness from system settings, the audio manager, the keyboard
 * service, the self-checks, connected controllers, pushes, the remote link and known peers into
 * one immutable snapshot. The companion's read builds the snapshot and json turns it into the
 * "state" message. Each call to read queries every source again, so a snapshot reflects one moment
 * only.
 */
package com.zalbeza.tv

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot of the TV's readiness, encoded as a small JSON object.
 * clients holds the names of the connected controllers; the JSON carries both
 * their count and their names.
 */
data class TvState(
    val name: String,           // the TV's human name
    val version: String,        // app version name
    val imeIsOurs: Boolean,
    val imeName: String,        // the active keyboard's name (fallback text)
    val accessibilityOn: Boolean, // our key-injection service is enabled
    val volume: Int,            // STREAM_MUSIC volume, 0–100
    val muted: Boolean,         // STREAM_MUSIC mute state
    val features: List<FeatureStatus>, // the self-check rows (Checks)
    val clients: List<String>,         // names of the connected controllers
    val pushes: List<Pushes.View>,     // outbound share-button pushes
    val input: BbIme.Input,     // in-flight keyboard request (IME) or idle
    val inputAction: String,    // ImeAction label of the input, resolved at read time
    val remote: RemoteStatus,   // live link state (Remote)
    val peers: List<Peers.Peer>, // known peers
) {
    /**
     * The SDK level is read here rather than stored in the snapshot. A null remote error is
     * written as an empty string, so the "error" key is always present.
     */
    fun json(): JSONObject = JSONObject()
        .put("type", "state").put("name", name).put("version", version).put("sdk", Build.VERSION.SDK_INT)
        .put("imeIsOurs", imeIsOurs).put("imeName", imeName).put("accessibilityOn", accessibilityOn)
        .put("volume", volume).put("muted", muted)
        .put("features", JSONArray(features.map {
            // The check state is sent by its enum constant name, not a display label.
            JSONObject().put("id", it.id).put("name", it.name).put("state", it.state.name).put("note", it.note)
        })).put("clients", clients.size).put("clientNames", JSONArray(clients))
        .put("pushes", JSONArray(pushes.map { it.json() }))
        .put("input", JSONObject()
            .put("active", input.active).put("password", input.password)
            .put("action", inputAction).put("text", input.text).put("session", input.session))
        .put("remote", JSONObject()
            .put("mode", remote.mode.name).put("label", remote.label)
            .put("connecting", remote.connecting).put("error", remote.error ?: ""))
        .put("peers", JSONArray(peers.map {
            JSONObject().put("name", it.name).put("url", it.url)
        }))

    data class RemoteStatus(val mode: Remote.Mode, val label: String, val connecting: Boolean, val error: String?)
    data class FeatureStatus(val id: String, val name: String, val state: Checks.State, val note: String)

    companion object {
        /**
         * The TV's human name (Settings.Global device_name), falling back to the
         * hardware model when the setting is absent.
         */
        fun tvName(ctx: Context): String =
            Settings.Global.getString(ctx.contentResolver, "device_name")
                ?.also { Privacy.note(it) }
                ?: Build.MODEL

        // Builds a fresh snapshot from live sources; nothing is cached between calls.
        fun read(ctx: Context): TvState {
            val pkg = ctx.packageName
            val name = tvName(ctx)
            // The non-null assertion makes read throw if the package reports no version name.
            val version = ctx.packageManager.getPackageInfo(pkg, 0).versionName!!
            val audio = ctx.getSystemService(AudioManager::class.java)
            // Scales the music stream to a 0–100 range with integer division, which truncates. For
            // example, level 7 of a maximum of 15 gives 700 / 15 = 46.
            val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Without a running keyboard service, the snapshot uses an inactive, non-password
            // input with session 0 instead of null, so json can always read its fields.
            val input = BbIme.instance?.input ?: BbIme.Input(false, false, Msg(R.string.raw, ""), "", 0)
            return TvState(
                name, version,
                imeIsOurs = Setup.imeIsOurs(ctx),
                imeName = Setup.imeName(ctx),
                // Also counts as on while the service is being restored.
                accessibilityOn = Setup.accessibilityOn(ctx) || ServerService.restoringAccessibility,
                volume = volume,
                muted = audio.isStreamMute(AudioManager.STREAM_MUSIC),
                features = Checks.features(ctx).map { FeatureStatus(it.id, it.name, it.state, it.note) },
                clients = Clients.names(),
                pushes = Pushes.views(ctx),
                input = input,
                inputAction = input.action.text(ctx),
                remote = RemoteStatus(Remote.mode(), ctx.getString(Remote.mode().label), Remote.connecting,
                    Remote.error?.text(ctx)),
                peers = Peers.list(),
            )
        }
    }
}
