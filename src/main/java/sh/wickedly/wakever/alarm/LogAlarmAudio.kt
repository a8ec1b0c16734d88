package sh.wickedly.wakever.alarm

import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.Occurrence

// Log the audio output of this firing.
suspend fun logAlarmAudio(service: AlarmService, alarmId: Long, firedAt: Long, occurrence: Occurrence, alarm: Alarm?) =
    service.logAudio(alarmId, firedAt, occurrence.label, alarm?.extras?.output)
