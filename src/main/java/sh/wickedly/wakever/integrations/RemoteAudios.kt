package sh.wickedly.wakever.integrations

import android.content.Context
import android.util.Log

import sh.wickedly.wakever.alarm.audio.AlarmAudio
import sh.wickedly.wakever.alarm.audio.RemoteAudioFactory
import sh.wickedly.wakever.integrations.spotify.Spotify
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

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
        // Spotify playback through the Web API is the Spotify area; no Cast device is reachable.
        val reason = when {
            output is AlarmOutput.Cast -> "geen Cast-apparaat bereikbaar"
            !spotify.linked.value -> "Spotify niet gekoppeld"
            else -> "Spotify-afspelen niet beschikbaar"
        }
        return Unavailable(name, reason)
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
