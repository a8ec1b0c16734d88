package sh.wickedly.wakever.model

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * When an alarm rings; stored as JSON in the alarm row. Subclasses have no SerialName, so their
 * fully qualified class names are the serialized type tag.
 */
@Serializable
sealed interface AlarmTrigger {

    /** A time per week day; days without an entry don't ring. */
    @Serializable
    data class Fixed(
        val times: Map<DayOfWeek, LocalTime>,
    ) : AlarmTrigger

    /** Once, the next time [time] comes; [deleteAfterUse] deletes the alarm afterwards. */
    @Serializable
    data class Once(
        val time: LocalTime,
        val deleteAfterUse: Boolean = false,
    ) : AlarmTrigger

    /**
     * On the days of [scheduleId] whose shift type is in [shiftTypeIds] (empty = every work
     * shift), at the time [mode] gives.
     */
    @Serializable
    data class Shift(
        val scheduleId: Long,
        val shiftTypeIds: Set<Long> = emptySet(),
        val mode: ShiftMode,
    ) : AlarmTrigger

    /**
     * [minutesBefore] the first event of the day in [feedIds] (empty = all feeds) whose title
     * contains [titleFilter], but never before [earliest].
     */
    @Serializable
    data class Calendar(
        val feedIds: Set<Long> = emptySet(),
        val minutesBefore: Int = 60,
        val titleFilter: String = "",
        val earliest: LocalTime = LocalTime(4, 0),
    ) : AlarmTrigger
}
