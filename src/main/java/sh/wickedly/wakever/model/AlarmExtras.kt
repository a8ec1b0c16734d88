package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/**
 * Optional per-alarm extras. Every field has a default, so an instance built with no
 * arguments carries nothing; [isEmpty] tells whether anything differs from those defaults.
 */
@Serializable
data class AlarmExtras(
    val output: AlarmOutput = AlarmOutput.Phone,
    val light: LightPlan? = null,
    /** Wake volume in percent [0..100]; null = unset. */
    val volumePercent: Int? = null,
    /** Minutes after the alarm to check that the user is up; null = off. */
    val wakeCheckMinutes: Int? = null,
    /** Additional dismiss challenges; empty = none. */
    val extraChallenges: List<DismissChallenge> = emptyList(),
    /** Timed sound stages. */
    val stages: List<SoundStage> = emptyList(),
    /** Additional sound outputs besides [output]. */
    val extraOutputs: List<AlarmOutput> = emptyList(),
    /** Minimum volume in percent [0..100]; null = default. */
    val minVolumePercent: Int? = null,
    /** Additional outputs used as fallback. */
    val fallbackOutputs: List<AlarmOutput> = emptyList(),
) {
    /** True when every field still has its default value. */
    val isEmpty: Boolean get() = output == AlarmOutput.Phone && light == null && volumePercent == null
        && wakeCheckMinutes == null && extraChallenges.isEmpty()
        && stages.isEmpty() && extraOutputs.isEmpty() && minVolumePercent == null
        && fallbackOutputs.isEmpty()
}
