/*
 * Starts a source, waiting at most 25 seconds, then applies volume times level.
 */
package sh.wickedly.wakever.alarm.audio

import kotlinx.coroutines.withTimeoutOrNull

internal suspend inline fun AlarmAudioController.startAudio(audio: AlarmAudio) {
    withTimeoutOrNull(25_000L) { audio.start() }
    audio.setVolume(volume * level)
}
