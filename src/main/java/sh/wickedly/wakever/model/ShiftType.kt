package sh.wickedly.wakever.model

import kotlinx.datetime.LocalTime

/**
 * A kind of shift in a schedule. [colorArgb] is ARGB. An end before the start runs past
 * midnight; a type without times (a day off) has both null.
 */
data class ShiftType(
    val id: Long = 0L,
    val name: String,
    val colorArgb: Long,
    val dayKind: DayKind,
    val shiftStart: LocalTime? = null,
    val shiftEnd: LocalTime? = null,
)
