package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** Per-alarm changes to the day's [DayProfile]; null fields keep the profile's value. */
@Serializable
data class ProfileOverride(
    val rampSeconds: Int? = null,
    val snoozeMinutes: Int? = null,
    val maxSnoozes: Int? = null,
    val autoStopMinutes: Int? = null,
    val vibrate: Boolean? = null,
) {
    /** [base] with these changes applied. */
    fun applyTo(base: DayProfile): DayProfile = DayProfile(
        rampSeconds = rampSeconds ?: base.rampSeconds,
        snoozeMinutes = snoozeMinutes ?: base.snoozeMinutes,
        maxSnoozes = maxSnoozes ?: base.maxSnoozes,
        autoStopMinutes = autoStopMinutes ?: base.autoStopMinutes,
        vibrate = vibrate ?: base.vibrate,
    )
}
