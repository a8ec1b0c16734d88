package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** After [afterMinutes] of ringing, switch to [sound] on [output]; null volume = default. */
@Serializable
data class SoundStage(
    val afterMinutes: Int,
    val sound: AlarmSound = AlarmSound.Default,
    val output: AlarmOutput = AlarmOutput.Phone,
    val volumePercent: Int? = null,
)
