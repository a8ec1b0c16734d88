/*
 * Serializable schedule holding a name, cycles, string-keyed manual entries and an optional
 * calendar.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * Only name must be present when decoding; the other fields fall back to their empty defaults.
 */
@Serializable
data class ScheduleS(
    val name: String,
    val cycles: List<CycleS> = emptyList(),
    val manual: Map<String, ManualS> = emptyMap(),
    val calendar: CalendarS? = null,
)
