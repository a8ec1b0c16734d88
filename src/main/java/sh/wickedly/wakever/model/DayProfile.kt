package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** How alarms ring on a work day or a day off. */
@Serializable
data class DayProfile(
    /** Volume ramp from quiet to full; 0 = full at once. */
    val rampSeconds: Int = 60,
    val snoozeMinutes: Int = 9,
    val maxSnoozes: Int = 3,
    /** Minutes after which a ringing alarm stops by itself. */
    val autoStopMinutes: Int = 15,
    val vibrate: Boolean = true,
)
