/*
 * Plays timed sound stages in order of their minute offsets, each replacing the previous sources.
 */
package sh.wickedly.wakever.alarm.audio

import android.util.Log
import kotlinx.coroutines.delay
import sh.wickedly.wakever.model.AlarmSound

internal suspend inline fun AlarmAudioController.startStages(stages: List<AlarmAudioController.Stage>, defaultSound: AlarmSound) {
    val started = System.currentTimeMillis()
    for (stage in stages.sortedBy { it.afterMinutes }) {
        // Offsets count from the loop start, so a late stage yields a negative wait clamped to
        // zero.
        val waitMillis = started + stage.afterMinutes * 60_000L - System.currentTimeMillis()
        delay(waitMillis.coerceAtLeast(0L))
        Log.i("AlarmAudio", "volgende geluidsstap na ${stage.afterMinutes} min")
        // Cancels the running job and stops current sources before the next stage begins.
        job?.cancel()
        stopSources()
        begin(
            sound = stage.sound,
            output = stage.output,
            rampSeconds = 10,
            defaultSound = defaultSound,
            volumePercent = stage.volumePercent,
            extraOutputs = emptyList(),
            fallbackOutputs = emptyList(),
        )
    }
}
