package sh.wickedly.wakever.alarm

import sh.wickedly.wakever.alarm.audio.AlarmAudioController

// Stop the alarm audio controller.
suspend fun stopAlarmAudio(controller: AlarmAudioController) = controller.stop()
