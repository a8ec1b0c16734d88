package sh.wickedly.wakever.integrations

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

import sh.wickedly.wakever.alarm.audio.AlarmAudio
import sh.wickedly.wakever.alarm.audio.RemoteAudioFactory
import sh.wickedly.wakever.integrations.spotify.Spotify
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

import kotlin.math.roundToInt

/**
 * The remote players: a Spotify sound (on the phone or a Spotify Connect device) and a Cast
 * output. An output that can't play here gets an [Unavailable] player, which never turns
 * audible, so the audio controller moves on to the next output or the alarm sound.
 */
class RemoteAudios(
    private val app: Context,
    private val spotify: Spotify,
) : RemoteAudioFactory {

    override fun create(sound: AlarmSound, output: AlarmOutput): AlarmAudio {
        val name = when (output) {
            AlarmOutput.Phone -> "spotify"
            is AlarmOutput.Bluetooth -> output.name
            is AlarmOutput.Cast -> output.name
            is AlarmOutput.SpotifyConnect -> output.name
        }
        return when {
            // The Cast SDK is not part of this build, so no Cast device is reachable.
            output is AlarmOutput.Cast -> Unavailable(name, "geen Cast-apparaat bereikbaar")
            sound !is AlarmSound.Spotify -> Unavailable(name, "alleen Spotify speelt via Spotify Connect")
            else -> SpotifyAudio(name, sound, (output as? AlarmOutput.SpotifyConnect)?.id)
        }
    }

    /** [sound] through the Web API on device [deviceId], or else the account's smartphone (this phone's app). */
    private inner class SpotifyAudio(
        override val name: String,
        private val sound: AlarmSound.Spotify,
        private val deviceId: String?,
    ) : AlarmAudio {
        private var device: String? = null
        private var sentPercent = -1
        private var lastProgress = -1L
        private var movedAtMs = 0L

        override suspend fun start() {
            runCatching {
                val devices = JSONObject(spotify.api("GET", "/me/player/devices")!!).getJSONArray("devices")
                val id = (0 until devices.length()).map { devices.getJSONObject(it) }
                    .firstOrNull { if (deviceId != null) it.getString("id") == deviceId else it.getString("type") == "Smartphone" }
                    ?.getString("id") ?: error("apparaat niet gevonden")
                val query = "device_id=$id"
                // A track plays on its own; an album or playlist plays as the context.
                val body = if (sound.uri.startsWith("spotify:track:")) JSONObject().put("uris", JSONArray().put(sound.uri))
                    else JSONObject().put("context_uri", sound.uri)
                spotify.api("PUT", "/me/player/play?$query", body.toString())
                if (sound.shuffle) spotify.api("PUT", "/me/player/shuffle?state=true&$query")
                device = id
            }.onFailure { Log.w(TAG, "$name: starten mislukt", it) }
        }

        override suspend fun setVolume(volume: Float) {
            val id = device ?: return
            val percent = (volume * 100).roundToInt().coerceIn(0, 100)
            if (percent == sentPercent) return
            runCatching { spotify.api("PUT", "/me/player/volume?volume_percent=$percent&device_id=$id") }
                .onSuccess { sentPercent = percent }
                .onFailure { Log.w(TAG, "$name: volume mislukt", it) }
        }

        override suspend fun isAudible(): Boolean {
            val id = device ?: return false
            val state = runCatching { spotify.api("GET", "/me/player") }.getOrNull()?.let(::JSONObject) ?: return false
            // Audible while playing there with progress moving: changed within 5 s (checks run 3 s apart).
            val progress = state.optLong("progress_ms")
            val now = System.currentTimeMillis()
            if (progress != lastProgress) {
                if (lastProgress >= 0) movedAtMs = now
                lastProgress = progress
            }
            return state.optBoolean("is_playing") && state.optJSONObject("device")?.optString("id") == id &&
                now - movedAtMs < 5_000
        }

        override suspend fun stop() {
            val id = device ?: return
            runCatching { spotify.api("PUT", "/me/player/pause?device_id=$id") }
            device = null
        }
    }

    /** A player that can't start: silent, never audible. */
    private class Unavailable(override val name: String, private val reason: String) : AlarmAudio {
        override suspend fun start() {
            Log.w(TAG, "$name: $reason")
        }

        override suspend fun setVolume(volume: Float) = Unit

        override suspend fun isAudible(): Boolean = false

        override suspend fun stop() = Unit
    }

    private companion object {
        const val TAG = "RemoteAudios"
    }
}
