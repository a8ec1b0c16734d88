package sh.wickedly.wakever.alarm

import sh.wickedly.wakever.data.AlarmScreenStyle
import sh.wickedly.wakever.model.DismissChallenge
import sh.wickedly.wakever.model.Occurrence

/**
 * Only alarmId, occurrence, canSnooze and snoozeCount must be given. Every other field has a
 * default.
 */
data class RingingState(
    val alarmId: Long,
    val occurrence: Occurrence,
    val canSnooze: Boolean,
    val snoozeCount: Int,
    val challenge: DismissChallenge = DismissChallenge.NONE,
    /** true ⇒ mai există ocurențe după aceasta. */
    val seriesContinues: Boolean = false,
    val style: AlarmScreenStyle = AlarmScreenStyle.DAWN,
    val swapButtons: Boolean = false,
    val roamButtons: Boolean = false,
    val wakeCheck: Boolean = false,
    val wakeCheckMinutes: Int? = null,
    /** Lista completă, când sunt mai multe provocări (implicit: goală). */
    val challenges: List<DismissChallenge> = emptyList(),
    /** Numele sursei care trage, dacă e cunoscut. */
    val sourceName: String? = null,
)
