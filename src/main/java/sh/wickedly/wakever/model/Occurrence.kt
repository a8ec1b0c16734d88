package sh.wickedly.wakever.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime

/**
 * One planned ring of an alarm, as the scheduler computes it. [localDateTime] is [instant] in
 * the zone it was computed for; [seriesIndex] is 0 for the first ring of a series.
 */
data class Occurrence(
    val alarmId: Long,
    val instant: Instant,
    val localDateTime: LocalDateTime,
    val label: String,
    val profile: DayProfile,
    val shiftType: ShiftType? = null,
    val isSnooze: Boolean = false,
    val seriesIndex: Int = 0,
)
