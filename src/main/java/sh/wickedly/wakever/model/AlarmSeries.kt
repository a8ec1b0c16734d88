package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** Repeats an alarm [count] times in all, [intervalMinutes] apart. */
@Serializable
data class AlarmSeries(
    val count: Int = 3,
    val intervalMinutes: Int = 10,
)
