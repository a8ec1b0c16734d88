package sh.wickedly.wakever.sync

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** Serialized rhythm cycle: its anchor day and shift-type sync ids, null for a gap. */
@Serializable
data class CycleS(val anchor: LocalDate, val pattern: List<String?>)
