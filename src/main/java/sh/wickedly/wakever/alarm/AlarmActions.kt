package sh.wickedly.wakever.alarm

import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import sh.wickedly.wakever.data.Snapshot
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.schedule.OccurrenceCalculator

/** What the user or a ringing alarm does to an alarm's state: skip, snooze, dismiss, on/off. */
class AlarmActions(
    private val repository: WakeverRepository,
    private val calculator: OccurrenceCalculator,
) {
    /**
     * Skips the next ring of [alarmId] after [now]: a pending snooze is dropped, a planned ring
     * gets a "skip" override on its date.
     */
    suspend fun skipNext(alarmId: Long, now: Instant, zone: TimeZone) {
        val next = calculator.nextOccurrences(repository.currentSnapshot(), now, zone)
            .firstOrNull { it.alarmId == alarmId } ?: return
        if (next.isSnooze) {
            repository.deleteSnooze(alarmId)
        } else {
            repository.upsertOverride(alarmId, next.localDateTime.date, OVERRIDE_SKIP, null)
        }
    }

    /**
     * The ring of [alarmId] planned for [at], as the calculator gives it; when the calculator
     * plans it elsewhere now, one built from the alarm. Null when the alarm no longer exists.
     */
    suspend fun firingOccurrence(alarmId: Long, at: Instant, zone: TimeZone): Occurrence? {
        val snapshot = repository.currentSnapshot()
        val alarm = snapshot.alarms.firstOrNull { it.id == alarmId } ?: return null
        val planned = runCatching { calculator.nextOccurrences(snapshot, at - 1.minutes, zone) }
            .getOrDefault(emptyList())
            .firstOrNull { it.alarmId == alarmId && (it.instant - at).absoluteValue < 1.minutes }
        if (planned != null) return planned
        val local = at.toLocalDateTime(zone)
        val settings = snapshot.settings
        val base = if (local.date.dayOfWeek in settings.workDays) settings.workProfile else settings.offProfile
        val snoozed = snapshot.snoozes.any {
            it.alarm_id == alarmId && abs(it.until_ms - at.toEpochMilliseconds()) < 60_000L
        }
        return Occurrence(
            alarmId = alarmId,
            instant = at,
            localDateTime = local,
            label = alarm.label,
            profile = alarm.profileOverride.applyTo(base),
            isSnooze = snoozed,
        )
    }

    /** How often the ring of [occurrence] has been snoozed so far. */
    suspend fun snoozeCount(occurrence: Occurrence): Int = snoozeCount(repository.currentSnapshot(), occurrence)

    /**
     * Snoozes [occurrence] for its profile's snooze minutes. Returns false, changing nothing, when
     * the profile's maximum is reached.
     */
    suspend fun snooze(occurrence: Occurrence): Boolean {
        val count = snoozeCount(repository.currentSnapshot(), occurrence)
        if (count >= occurrence.profile.maxSnoozes) return false
        val until = Clock.System.now().toEpochMilliseconds() + occurrence.profile.snoozeMinutes * 60_000L
        repository.upsertSnooze(occurrence.alarmId, until, count + 1)
        return true
    }

    /**
     * Ends the ring of [occurrence]: drops its snooze; with [endSeries] the rest of its series is
     * marked done. A one-off alarm is deleted (deleteAfterUse) or switched off once its series is
     * over.
     */
    suspend fun dismiss(occurrence: Occurrence, endSeries: Boolean = true) {
        val alarmId = occurrence.alarmId
        repository.deleteSnooze(alarmId)
        val alarm = repository.currentSnapshot().alarms.firstOrNull { it.id == alarmId } ?: return
        val series = alarm.series
        val lastRing = series == null || occurrence.seriesIndex >= series.count - 1
        if (series != null && endSeries && !lastRing) {
            // Done up to the last ring of this series, e.g. ring 1 of 3 at 07:00, 10 min apart: 07:20.
            val left = series.count - 1 - occurrence.seriesIndex
            val until = occurrence.instant.toEpochMilliseconds() + left * series.intervalMinutes * 60_000L
            repository.markSeriesDone(alarmId, until)
        }
        val trigger = alarm.trigger
        if (trigger is AlarmTrigger.Once && (endSeries || lastRing)) {
            if (trigger.deleteAfterUse) repository.deleteAlarm(alarmId) else repository.setAlarmEnabled(alarmId, false)
        }
    }

    suspend fun setEnabled(alarmId: Long, enabled: Boolean) {
        repository.setAlarmEnabled(alarmId, enabled)
    }

    private fun snoozeCount(snapshot: Snapshot, occurrence: Occurrence): Int =
        if (!occurrence.isSnooze) {
            0
        } else {
            snapshot.snoozes.firstOrNull { it.alarm_id == occurrence.alarmId }?.count?.toInt() ?: 0
        }

    companion object {
        /** The override action that silences an alarm on its date. */
        const val OVERRIDE_SKIP = "skip"
    }
}
