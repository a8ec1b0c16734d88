/*
 * Suspends until the deferred is completed with a device, then returns that device.
 */
package sh.wickedly.wakever.alarm.audio

import android.media.AudioDeviceInfo
import kotlinx.coroutines.CompletableDeferred

internal suspend inline fun AlarmAudioController.waitForBluetooth(found: CompletableDeferred<AudioDeviceInfo>): AudioDeviceInfo {
    return found.await()
}
