package sh.wickedly.wakever.schedule

import kotlinx.datetime.LocalDate

/**
 * A repeating rhythm: day [anchor] takes the first slot of [pattern], each following day the
 * next slot, wrapping around. A slot holds a shift type id; null is a gap.
 */
data class CycleSource(
    val id: Long,
    val anchor: LocalDate,
    val pattern: List<Long?>,
)
