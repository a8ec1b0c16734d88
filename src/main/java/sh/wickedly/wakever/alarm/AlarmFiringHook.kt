package sh.wickedly.wakever.alarm

import sh.wickedly.wakever.model.Occurrence

/** Something that reacts when an alarm fires, is snoozed or is dismissed; see AlarmHooks. */
interface AlarmFiringHook {
    /** Shown in the log when the hook times out or fails. */
    val name: String

    suspend fun onFire(occurrence: Occurrence) {}

    suspend fun onSnooze(occurrence: Occurrence) {}

    suspend fun onDismiss(occurrence: Occurrence) {}
}
