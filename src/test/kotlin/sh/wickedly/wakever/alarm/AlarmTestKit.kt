package sh.wickedly.wakever.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import sh.wickedly.wakever.WakeverApp
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger

// Shared by the scheduling and ringing tests: the app as Robolectric starts it, what it planned
// with AlarmManager, and its services started as Android would.

val app: WakeverApp get() = ApplicationProvider.getApplicationContext()
val repo get() = app.container.repository

/** Runs the main looper until [done] holds, giving background work (goAsync, IO) real time. */
fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Runs [block] off the main thread while the main looper runs: a reschedule of a screen or of the
 * service resumes on the main thread, so runBlocking there could wait on itself.
 */
fun <T> await(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Default).async { block() }
    waitFor { result.isCompleted }
    @OptIn(ExperimentalCoroutinesApi::class)
    return result.getCompleted()
}

/**
 * Ends the app's own background work, as the end of its process would: its observers stop, and this
 * returns once each reschedule it began is done. Run after each test: the next test's app in the
 * same JVM would otherwise get the PendingIntents this one goes on making (Robolectric keeps one
 * registry a JVM, matched by package, intent and request code), and sending one would reach this app.
 */
fun stopApp() {
    await {
        app.container.appScope.coroutineContext.job.cancelAndJoin()
        // Takes the scheduler's lock, so a reschedule a receiver or screen still runs finishes first.
        app.container.scheduler.reschedule()
    }
}

/** AlarmManager's entry whose intent has [action] (and [alarmId], when given). */
fun planned(action: String, alarmId: Long? = null): ShadowAlarmManager.ScheduledAlarm? =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.firstOrNull {
        val intent = shadowOf(it.operation).savedIntent
        intent.action == action && (alarmId == null || intent.getLongExtra("alarmId", -1) == alarmId)
    }

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Saves [alarm] to ring every day [minutesFromNow] from now (to the minute) and reschedules (the
 * app's own reschedule after a change may miss a change made while it starts); returns its id and
 * that ring's instant.
 */
fun saveDaily(alarm: Alarm = Alarm(trigger = AlarmTrigger.Fixed(emptyMap())), minutesFromNow: Int = 120): Pair<Long, Instant> {
    val zone = TimeZone.currentSystemDefault()
    val local = (Clock.System.now() + minutesFromNow.minutes).toLocalDateTime(zone)
    val time = LocalTime(local.hour, local.minute)
    val trigger = AlarmTrigger.Fixed(DayOfWeek.entries.associateWith { time })
    val id = await { repo.saveAlarm(alarm.copy(trigger = trigger)).also { app.container.scheduler.reschedule() } }
    return id to LocalDateTime(local.date, time).toInstant(zone)
}

/** The FIRE broadcast AlarmManager would send for a ring of [alarmId] planned at [at]. */
fun fireIntent(alarmId: Long, at: Instant): Intent = Intent(app, AlarmReceiver::class.java)
    .setAction(AlarmReceiver.ACTION_FIRE)
    .putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarmId)
    .putExtra(AlarmReceiver.EXTRA_AT, at.toEpochMilliseconds())

/** Waits until AlarmManager holds the ring of [alarmId]'s snooze; returns its time. */
fun snoozePlanned(alarmId: Long): Long {
    val until = await { repo.currentSnapshot() }.snoozes.single { it.alarm_id == alarmId }.until_ms
    waitFor { planned(AlarmReceiver.ACTION_FIRE, alarmId)!!.triggerAtTime == until }
    return until
}

/** Players made since [prepareAudio], as Robolectric's shadows. */
val players = mutableListOf<ShadowMediaPlayer>()

/** Every sound source loads (an hour long); the system alarm sound is set; the alarm volume stands at 3 of 7. */
fun prepareAudio() {
    players.clear()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    Settings.System.putString(app.contentResolver, Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1")
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
}

fun playing() = players.filter { it.state == ShadowMediaPlayer.State.STARTED }

/** Starts the service the app asked for last (as Android would) and waits until it rings ([aloud]). */
fun startService(aloud: Boolean = true): ServiceController<AlarmService> {
    val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service started" }
    return Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
        .also { waitFor { AlarmService.state.value != null && (!aloud || playing().isNotEmpty()) } }
}

/** Hands the service the next request the app sent it (snooze, dismiss, ...). */
fun ServiceController<AlarmService>.deliverNext() {
    withIntent(checkNotNull(shadowOf(app).nextStartedService) { "no request" }).startCommand(0, 2)
}

/** Delivers what AlarmManager holds, as at its time. */
fun ShadowAlarmManager.ScheduledAlarm.send() = operation!!.send()
