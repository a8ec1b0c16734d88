package sh.wickedly.wakever.alarm

import kotlinx.coroutines.delay

// Publish the audio controller's active track name into the ringing state of this alarm.
suspend fun reportRingingAudioName(service: AlarmService, alarmId: Long) {
    // Wait before reading the active track name.
    delay(5_000)
    val name = service.audio?.activeName
    val current = AlarmService._state.value
    // Leaves the state alone if it was cleared or now belongs to another alarm.
    AlarmService._state.value =
        if (current != null && current.alarmId == alarmId) current.copy(sourceName = name) else AlarmService._state.value
}
