package sh.wickedly.wakever.alarm

import kotlinx.serialization.Serializable

/**
 * One ring event.
 *
 * Late-vs-on-time:
 *   [lateMs] = [firedAtMs] − [scheduledAtMs].
 * Time-to-sound:
 *   [timeToSoundMs] = [audibleAtMs] − [firedAtMs].
 */
@Serializable
data class RingLogEntry(
    val alarmId: Long,
    val label: String = "",
    val scheduledAtMs: Long,
    val firedAtMs: Long,
    /** When sound became audible; null if not recorded. */
    val audibleAtMs: Long? = null,
    val source: String? = null,
    val usedFallback: Boolean = false,
    val alarmVolumeBefore: Int? = null,
    val alarmVolumeDuring: Int? = null,
    val alarmVolumeMax: Int? = null,
    val focusGranted: Boolean? = null,
    val output: String? = null,
) {
    /**
     * Computed on each read and not serialized; negative if it fired before schedule, e.g.
     * scheduled 1000, fired 1250 gives 250.
     */
    val lateMs: Long get() = firedAtMs - scheduledAtMs
    /**
     * Null whenever audibleAtMs was not recorded.
     */
    val timeToSoundMs: Long? get() = audibleAtMs?.let { it - firedAtMs }
}
