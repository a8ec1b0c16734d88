package sh.wickedly.wakever.calendar

import kotlinx.serialization.Serializable

/** A day with an event whose title contains [match] gets shift type [shiftTypeId]. */
@Serializable
data class CalendarRule(
    val match: String,
    val shiftTypeId: Long,
)
