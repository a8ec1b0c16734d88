/*
 * Starts the primary source directly, with no timeout or volume step.
 */
package sh.wickedly.wakever.alarm.audio

internal suspend inline fun AlarmAudioController.startPrimary(main: AlarmAudio) {
    main.start()
}
