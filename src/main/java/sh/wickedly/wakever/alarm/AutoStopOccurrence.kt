package sh.wickedly.wakever.alarm

import kotlinx.coroutines.delay
import sh.wickedly.wakever.model.Occurrence

// Auto-stop timer: dismisses the occurrence as completed after the profile's auto-stop minutes.
suspend fun autoStopOccurrence(occurrence: Occurrence, service: AlarmService) {
    // The Long multiplier avoids Int overflow; 5 minutes waits 300,000 ms.
    delay(occurrence.profile.autoStopMinutes * 60_000L)
    service.dismiss(completed = true)
}
