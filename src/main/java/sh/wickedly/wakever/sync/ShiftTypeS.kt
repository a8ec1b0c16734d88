/*
 * Serializable sync body for a shift type: name, colour, day kind and optional start and end
 * times.
 */
package sh.wickedly.wakever.sync

import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable
import sh.wickedly.wakever.model.DayKind

@Serializable
data class ShiftTypeS(
    val name: String,
    val color: Long,
    val dayKind: DayKind,
    val start: LocalTime? = null,
    val end: LocalTime? = null,
)
