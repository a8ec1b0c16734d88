/*
 * Runs one volume ramp on the controller over the given seconds.
 */
package sh.wickedly.wakever.alarm.audio

internal suspend inline fun AlarmAudioController.rampAudioStep(rampSeconds: Int) {
    ramp(rampSeconds)
}
