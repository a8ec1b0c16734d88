package sh.wickedly.wakever.alarm.audio

// Measured, observable audio-pipeline facts.

data class AudioStats(
    val audibleAtMs: Long? = null,
    val activeName: String? = null,
    val usedFallback: Boolean = false,
    val alarmVolumeBefore: Int? = null,
    val alarmVolumeDuring: Int? = null,
    val alarmVolumeMax: Int? = null,
    val focusGranted: Boolean? = null,
)
