package sh.wickedly.wakever.sync

import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/** Serialized manual shift: its shift type and optional own start/end times. */
@Serializable
data class ManualS(val shiftType: String, val start: LocalTime? = null, val end: LocalTime? = null)
