/*
 * Keeps AlarmManager in step with the repository. reschedule reads a snapshot, asks
 * OccurrenceCalculator for the coming occurrences, cancels ids that dropped out, and plants fire,
 * pre-announce, preparation, bedtime and watchdog broadcasts to AlarmReceiver. State shared
 * between runs lives in device-protected SharedPreferences: the set of scheduled ids, the next
 * trigger time and the "expected" alarm used to detect a missed ring. Each broadcast kind has its
 * own request-code range, so a PendingIntent can be found again for cancelling with a placeholder
 * time extra, since extras are not part of a PendingIntent's identity. The Mutex makes concurrent
 * reschedule calls run one after another.
 */
package sh.wickedly.wakever.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Date
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.TimeZone
import sh.wickedly.wakever.alarm.prepare.PrepKind
import sh.wickedly.wakever.alarm.prepare.Preparer
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.schedule.OccurrenceCalculator
import sh.wickedly.wakever.ui.MainActivity
import sh.wickedly.wakever.widget.NextAlarmWidget

/**
 * Plant de komende wekkers bij AlarmManager, samen met vooraankondiging, voorbereiding,
 * bedtijdherinnering en een watchdog die controleert of de wekker is afgegaan.
 */
class AlarmScheduler(
    private val context: Context,
    private val repository: WakeverRepository,
    private val calculator: OccurrenceCalculator,
    private val preparer: Preparer,
    private val ringLog: RingLogStore
) {
    private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * Device-protected storage stays readable before the user unlocks after a reboot, so
     * rescheduling can run at boot.
     */
    private val prefs =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences("scheduler", Context.MODE_PRIVATE)
    /**
     * Serialises reschedule, so two runs never interleave their reads and writes of the stored id
     * set and expected alarm.
     */
    private val mutex = Mutex()

    /**
     * Before Android 12 exact alarms need no grant; from then on the user's permission decides.
     */
    fun canScheduleExact(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

    /**
     * Vervangt alle geplande wekkers door de actuele stand. Geeft de nieuwe voorstellingen terug.
     */
    suspend fun reschedule(): List<Occurrence> =
        mutex.withLock {
            val nowInstant = Clock.System.now()
            val zone = TimeZone.currentSystemDefault()
            val snapshot =
                try {
                    repository.currentSnapshot()
                } catch (e: Exception) {
                    Log.e(TAG, "Gegevens lezen mislukt", e)
                    // Non-local return out of reschedule: nothing has been cancelled yet, so the
                    // alarms already planted stay as they were.
                    return emptyList()
                }
            val upcoming =
                try {
                    calculator.nextOccurrences(snapshot, nowInstant, zone)
                } catch (e: Exception) {
                    Log.e(TAG, "Herberekenen mislukt", e)
                    return emptyList()
                }
            val settings = repository.currentSettings()

            // Must run before the expected fields are overwritten below, so the previously
            // expected alarm is judged against its own ring log.
            val waitingForPrevious = checkMissed(nowInstant.toEpochMilliseconds())

            // Verdwenen wekkers netjes opruimen.
            val previousIds = prefs.getStringSet(KEY_IDS, emptySet())?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()
            // Example: previously stored {3, 5}, now {5, 7} → only 3 is cancelled; 5 and 7 are
            // (re)planted in the loop.
            val newIds = upcoming.map { it.alarmId }.toSet()
            (previousIds - newIds).forEach { cancel(it) }

            // Re-planting an existing id reuses the same request code with FLAG_UPDATE_CURRENT, so
            // AlarmManager replaces the old alarm rather than adding a second one.
            for (occurrence in upcoming) {
                schedule(occurrence)
                schedulePreAnnounce(occurrence, settings.preAnnounceMinutes)
                val alarm = snapshot.alarms.firstOrNull { it.id == occurrence.alarmId }
                schedulePrepare(occurrence, alarm)
            }
            // Bedtime is measured from the first real alarm, ignoring snoozes.
            scheduleBedtime(upcoming.firstOrNull { !it.isSnooze }, settings.sleepGoalMinutes)

            // The first entry of upcoming is treated as the next alarm throughout the rest of this
            // method.
            val next = upcoming.firstOrNull()
            prefs.edit()
                .putStringSet(KEY_IDS, newIds.map { it.toString() }.toSet())
                .putLong(KEY_NEXT_AT, next?.instant?.toEpochMilliseconds() ?: 0L)
                .also {
                    // While waitingForPrevious is true the earlier alarm stays expected, so a
                    // later check can still report it as missed.
                    if (!waitingForPrevious) {
                        // Zolang de vorige wekker nog kan afgaan, blijft die de verwachte.
                        it.putLong(KEY_EXPECTED_AT, next?.instant?.toEpochMilliseconds() ?: 0L)
                        it.putLong(KEY_EXPECTED_ID, next?.alarmId ?: -1L)
                        it.putString(KEY_EXPECTED_LABEL, next?.label ?: "")
                    }
                }
                .apply()

            scheduleWatchdog(next)

            // A widget failure must not fail a reschedule whose alarms are already planted.
            runCatching { NextAlarmWidget.publish(context, upcoming.firstOrNull()) }

            Log.i(TAG, "Ingepland: ${upcoming.size} wekker(s), eerstvolgende ${next?.localDateTime}")

            upcoming
        }

    /**
     * Meldt een verwachte wekker die niet is afgegaan. Geeft true zolang die wekker
     * nog kan afgaan.
     */
    private fun checkMissed(nowMs: Long): Boolean {
        val expectedAt = prefs.getLong(KEY_EXPECTED_AT, 0L)
        val expectedId = prefs.getLong(KEY_EXPECTED_ID, -1L)
        // expected_at is 0 when nothing was expected or the miss was already reported.
        if (expectedAt <= 0L || expectedId < 0L) return false
        // WAITING returns true so reschedule leaves the expected fields alone; MISSED notifies
        // once and then returns false so the next alarm becomes expected.
        return when (MissedAlarm.verdict(expectedAt, nowMs, ringLog.lastFiredAt(expectedId))) {
            MissedAlarm.Verdict.NONE -> false
            MissedAlarm.Verdict.WAITING -> true
            MissedAlarm.Verdict.MISSED -> {
                Log.w(TAG, "Wekker $expectedId van ${Date(expectedAt)} is niet afgegaan")
                val expectedLabel = prefs.getString(KEY_EXPECTED_LABEL, "") ?: ""
                AlarmNotifications.showMissed(context, expectedId, expectedLabel)
                prefs.edit().putLong(KEY_EXPECTED_AT, 0L).apply() // niet twee keer melden
                false
            }
        }
    }

    /** Het tijdstip waarop de eerstvolgende wekker staat. */
    fun nextAlarmAtMillis(): Long = prefs.getLong(KEY_NEXT_AT, 0L)

    private fun scheduleWatchdog(next: Occurrence?) {
        // One fixed request code, so at most one watchdog exists and each reschedule replaces it.
        val intent = Intent(context, AlarmReceiver::class.java).setAction("sh.wickedly.wakever.WATCHDOG")
        val pi = PendingIntent.getBroadcast(
            context,
            WATCHDOG_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pi)
        // Geen geplande wekker = geen watchdog.
        if (next == null) return
        // Kort na het geplande tijdstip controleren of de wekker is afgegaan.
        val triggerMs = next.instant.toEpochMilliseconds() + MissedAlarm.GRACE_MS + 30_000
        // Inexact but allowed in Doze; a few minutes late is harmless for a check.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
    }

    /**
     * Fire broadcasts use request code alarmId*4; the activity intent lives in a separate
     * namespace, so alarmId alone is enough there.
     */
    private fun schedule(occ: Occurrence) {
        val triggerMs = occ.instant.toEpochMilliseconds()
        val fire = firePendingIntent(occ.alarmId, triggerMs)
        // Tik op de wekkerindicator opent de volledige wekker-app.
        val showIntent =
            PendingIntent.getActivity(
                context,
                occ.alarmId.toInt(),
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // setAlarmClock shows the system alarm indicator and fires on time; without exact
        // permission it falls back to an inexact, Doze-tolerant alarm.
        if (canScheduleExact()) {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerMs, showIntent), fire)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, fire)
        }
    }

    private fun schedulePreAnnounce(occ: Occurrence, minutesBefore: Int) {
        val pi = preAnnouncePendingIntent(occ.alarmId, occ.instant.toEpochMilliseconds())
        // Cancelled first, so a snooze or a lowered setting also removes a pre-announce planted by
        // an earlier run.
        alarmManager.cancel(pi)
        if (minutesBefore <= 0 || occ.isSnooze) return
        val triggerAt = occ.instant.minus(minutesBefore.minutes)
        // A time already past is skipped, not fired late.
        if (triggerAt <= Clock.System.now()) return
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt.toEpochMilliseconds(), pi)
    }

    /**
     * Plant de voorbereidingstaken van een wekker. Taken waarvan het tijdstip al voorbij is,
     * gaan direct; een verlopen CHECK wordt overgeslagen.
     */
    private fun schedulePrepare(occ: Occurrence, alarm: Alarm?) {
        // All kinds are cancelled first because the task list from preparer can differ from the
        // last run.
        PrepKind.entries.forEach {
            alarmManager.cancel(preparePendingIntent(occ.alarmId, it, 0L))
        }
        // Only the first, non-snooze occurrence of a series gets preparation tasks.
        if (alarm == null || occ.isSnooze || occ.seriesIndex > 0) return
        val now = Clock.System.now()
        for (task in preparer.tasks(alarm, occ.instant)) {
            val pi = preparePendingIntent(occ.alarmId, task.kind, occ.instant.toEpochMilliseconds())
            // A CHECK whose time has passed is pointless, so it is dropped; other late tasks still
            // run.
            if (task.kind == PrepKind.CHECK && task.at < now) continue
            // Example: task due 06:30, now 06:45 → fires at now + 1000 ms instead of being lost.
            val triggerAt = if (task.at < now) {
                now.toEpochMilliseconds() + 1000
            } else {
                task.at.toEpochMilliseconds()
            }
            if (canScheduleExact()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        }
    }

    private fun preparePendingIntent(alarmId: Long, kind: PrepKind, at: Long): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction("sh.wickedly.wakever.PREPARE")
            .putExtra("alarmId", alarmId)
            .putExtra("at", at)
            .putExtra("kind", kind.name)
        // Each alarm gets a slot of four codes above PREPARE_BASE. Example: alarmId 7, ordinal 2 →
        // 1_000_000_000 + 30 = 1_000_000_030.
        val requestCode = PREPARE_BASE + (alarmId * 4 + kind.ordinal).toInt()
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Herinnering om te gaan slapen, [sleepGoalMinutes] vóór de eerstvolgende wekker.
     * Geen doel, geen wekker of tijdstip al geweest → geen herinnering.
     */
    private fun scheduleBedtime(next: Occurrence?, sleepGoalMinutes: Int) {
        // Without a next alarm the extras are just 0L; the intent is then only used for the cancel
        // below.
        val intent =
            Intent(context, AlarmReceiver::class.java)
                .setAction("sh.wickedly.wakever.BEDTIME")
                .putExtra("alarmId", next?.alarmId ?: 0L)
                .putExtra("at", next?.instant?.toEpochMilliseconds() ?: 0L)
        val pi = PendingIntent.getBroadcast(
            context,
            BEDTIME_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed BEDTIME_CODE means this removes the previous reminder whichever alarm it
        // belonged to.
        alarmManager.cancel(pi)
        if (next == null || sleepGoalMinutes <= 0) return
        // Example: next alarm 07:00 with a 480-minute goal → reminder at 23:00 the evening before.
        val triggerAt = next.instant.minus(sleepGoalMinutes.minutes)
        if (triggerAt <= Clock.System.now()) return
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt.toEpochMilliseconds(), pi)
    }

    /**
     * Time extras are 0 placeholders; matching uses action, component and request code. Bedtime
     * and watchdog are not per alarm and are redone on every reschedule.
     */
    private fun cancel(alarmId: Long) {
        alarmManager.cancel(firePendingIntent(alarmId, 0))
        alarmManager.cancel(preAnnouncePendingIntent(alarmId, 0))
        PrepKind.entries.forEach {
            alarmManager.cancel(preparePendingIntent(alarmId, it, 0L))
        }
    }

    private fun firePendingIntent(alarmId: Long, at: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode(alarmId, 0),
            Intent(context, AlarmReceiver::class.java)
                .setAction("sh.wickedly.wakever.FIRE")
                .putExtra("alarmId", alarmId)
                .putExtra("at", at),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun preAnnouncePendingIntent(alarmId: Long, at: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode(alarmId, 1),
            Intent(context, AlarmReceiver::class.java)
                .setAction("sh.wickedly.wakever.PRE_ANNOUNCE")
                .putExtra("alarmId", alarmId)
                .putExtra("at", at),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * kind 0 is fire, 1 pre-announce. Example: alarmId 5 → codes 20 and 21.
     */
    private fun requestCode(alarmId: Long, kind: Int): Int = (alarmId * 4 + kind).toInt()

    companion object {
        private const val TAG = "AlarmScheduler"
        private const val KEY_IDS = "scheduled_ids"
        private const val KEY_EXPECTED_AT = "expected_at"
        private const val KEY_EXPECTED_ID = "expected_id"
        private const val KEY_EXPECTED_LABEL = "expected_label"
        private const val KEY_NEXT_AT = "next_at"

        // Eigen bereik voor voorbereidings-intents, los van de requestCodes per wekker.
        private const val PREPARE_BASE = 1_000_000_000
        // Codes at the top of the Int range stay clear of the per-alarm codes and the PREPARE_BASE
        // range.
        private const val BEDTIME_CODE = Int.MAX_VALUE - 1
        private const val WATCHDOG_CODE = Int.MAX_VALUE - 2
    }
}
