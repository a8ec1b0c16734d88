package sh.wickedly.wakever.alarm

import sh.wickedly.wakever.AppContainer
import sh.wickedly.wakever.model.Alarm

/** Runs the preparer's on-fire step for the fired alarm; used by [AlarmService.start]. */
suspend fun prepareFiredAlarm(container: AppContainer, alarm: Alarm) {
    // Suspends the caller until the preparer's on-fire step finishes.
    container.preparer.onFire(alarm)
}
