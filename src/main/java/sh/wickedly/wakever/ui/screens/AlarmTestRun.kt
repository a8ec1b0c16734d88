package sh.wickedly.wakever.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import sh.wickedly.wakever.alarm.audio.AlarmTester
import sh.wickedly.wakever.alarm.audio.TestResult
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound

/**
 * Tests the alarm with the edit form's current sound, output and volume, using the saved default sound as fallback.
 * Stores the result (an empty one if the test fails) and clears the running flag.
 */
internal suspend fun CoroutineScope.runAlarmTest(
    testContext: Context,
    soundSpec: AlarmSound,
    fallbackOutputs: SnapshotStateList<AlarmOutput>,
    output: MutableState<AlarmOutput>,
    volumePercent: MutableState<Int>,
    testResult: MutableState<TestResult?>,
    testRunning: MutableState<Boolean>,
) {
    // A failed settings read leaves the default sound null instead of aborting the test.
    val container = testContext.container
    val defaultSound = runCatching { container.repository.currentSettings().defaultSound }.getOrNull()
    val fallback = AlarmSound.decode(defaultSound)
    val result =
        runCatching {
            // toList() passes the tester a copy, so later changes to the output list don't affect
            // a test already running.
            AlarmTester.run(
                context = testContext,
                remote = container.remoteAudio,
                sound = soundSpec,
                output = output.value,
                defaultSound = fallback,
                volumePercent = volumePercent.value,
                fallbackOutputs = fallbackOutputs.toList(),
            )
        }
    // Any failure from the test becomes an empty result, so the screen still gets a value to show.
    testResult.value = result.getOrElse { TestResult(null, null, usedFallback = false) }
    // Cleared after the result is stored, so the UI never sees the test as finished without a
    // result.
    testRunning.value = false
}
