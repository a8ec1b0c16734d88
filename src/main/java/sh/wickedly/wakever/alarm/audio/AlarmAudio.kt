/*
 * Alarm sound source contract: start it, set volume, check audibility, stop.
 */
package sh.wickedly.wakever.alarm.audio

interface AlarmAudio {
    val name: String

    suspend fun start()

    suspend fun setVolume(volume: Float)

    suspend fun isAudible(): Boolean

    suspend fun stop()
}
