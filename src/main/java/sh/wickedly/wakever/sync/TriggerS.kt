/*
 * Defines the serializable trigger variants as one sealed interface with four data-class cases,
 * letting kotlinx.serialization encode which case each value is.
 */
package sh.wickedly.wakever.sync

import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable
import sh.wickedly.wakever.model.ShiftMode

@Serializable
sealed interface TriggerS {

    /**
     * Every field has a default, so a Calendar decoded with no fields present gets no feeds, 60
     * minutes, an empty title filter and 04:00.
     */
    @Serializable
    data class Calendar(
        val feeds: List<String> = emptyList(),
        val minutesBefore: Int = 60,
        val titleFilter: String = "",
        val earliest: LocalTime = LocalTime(4, 0),
    ) : TriggerS

    @Serializable
    data class Fixed(
        val times: Map<String, LocalTime>,
    ) : TriggerS

    @Serializable
    data class Shift(
        val schedule: String,
        val shiftTypes: List<String>,
        val mode: ShiftMode,
    ) : TriggerS

    @Serializable
    data class Once(
        val time: LocalTime,
        val deleteAfterUse: Boolean = false,
    ) : TriggerS
}
