package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/**
 * A sunrise before the alarm: [targets] (light ids of the light providers) brighten over
 * [leadMinutes] up to [brightnessPercent], in warm light when [warm].
 */
@Serializable
data class LightPlan(
    val targets: List<String> = emptyList(),
    val leadMinutes: Int = 30,
    val brightnessPercent: Int = 100,
    val warm: Boolean = false,
)
