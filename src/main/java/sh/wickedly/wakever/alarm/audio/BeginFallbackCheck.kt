package sh.wickedly.wakever.alarm.audio

import kotlinx.coroutines.delay
import sh.wickedly.wakever.model.AlarmOutput

// Starts the fallback source when the primary one is missing or still not audible after the grace period.
internal suspend inline fun AlarmAudioController.beginFallbackCheck(output: AlarmOutput) {
    // Only valid for Bluetooth output; any other output throws here.
    val bluetooth = output as AlarmOutput.Bluetooth
    // Grace period is held to 5–120 s, e.g. 300 becomes 120000 ms.
    delay(bluetooth.fallbackSeconds.coerceIn(5, 120) * 1000L)
    val stream = primary
    if (stream != null && stream.isAudible()) return
    startFallback()
}
