package sh.wickedly.wakever.model

import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * The time a shift trigger rings on a shift day. Subclasses have no SerialName, so their fully
 * qualified class names are the serialized type tag.
 */
@Serializable
sealed interface ShiftMode {

    /** [minutes] before the shift starts. */
    @Serializable
    data class BeforeStart(val minutes: Int) : ShiftMode

    /** At a fixed [time] on the shift day. */
    @Serializable
    data class AtTime(val time: LocalTime) : ShiftMode
}
