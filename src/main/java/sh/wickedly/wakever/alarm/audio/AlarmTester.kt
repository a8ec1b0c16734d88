package sh.wickedly.wakever.alarm.audio

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

// Plays an alarm through the given output, waits until it becomes audible (or times out),
// holds it briefly and reports how long it took, which device was active and whether a
// fallback output was used.

object AlarmTester {
    private const val TIMEOUT_MS = 90_000L
    private const val HOLD_MS = 4_000L

    suspend fun run(
        context: Context,
        remote: RemoteAudioFactory,
        sound: AlarmSound,
        output: AlarmOutput,
        defaultSound: AlarmSound,
        volumePercent: Int?,
        fallbackOutputs: List<AlarmOutput>,
    ): TestResult {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val controller = AlarmAudioController(context, scope, remote)
        val started = System.currentTimeMillis()
        try {
            controller.start(
                sound = sound,
                output = output,
                rampSeconds = 0,
                defaultSound = defaultSound,
                volumePercent = volumePercent,
                fallbackOutputs = fallbackOutputs,
            )
            // Polls every 250 ms. The 90 s limit counts from before start(), so a slow start-up
            // uses up part of it.
            while (controller.stats().audibleAtMs == null &&
                System.currentTimeMillis() - started < TIMEOUT_MS
            ) {
                delay(250)
            }
            val stats = controller.stats()
            // Holds only after sound was heard, so a timeout returns at once.
            if (stats.audibleAtMs != null) delay(HOLD_MS)
            // Latency is measured from start: audible at 1800 after a start at 1000 gives 800 ms,
            // or null if it was never audible.
            return TestResult(
                stats.audibleAtMs?.let { it - started },
                stats.activeName,
                stats.usedFallback,
            )
        } finally {
            // Stop playback even if the test was cancelled.
            withContext(NonCancellable) { controller.stop() }
            // Cancelled only after stop() returns, ending anything still running in this scope.
            scope.cancel()
        }
    }
}
