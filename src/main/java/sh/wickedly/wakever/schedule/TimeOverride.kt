package sh.wickedly.wakever.schedule

import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/** Own start and end times of one painted day; null keeps the shift type's time. */
@Serializable
data class TimeOverride(
    val start: LocalTime?,
    val end: LocalTime?,
)
