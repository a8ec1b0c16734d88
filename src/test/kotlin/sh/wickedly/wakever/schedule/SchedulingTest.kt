/*
 * Drives the app end to end under Robolectric. Alarms are saved through repo; the tests then read
 * what was planned with AlarmManager through planned, fire those planned intents with send, and
 * inspect the posted notifications and widget views. Most checks go through waitFor, because
 * planning happens after the save rather than inside it. tearDown runs stopApp after every test,
 * so no test inherits the app's running state. The first test instead calls the calculator
 * directly on one snapshot that covers every trigger kind.
 */
package sh.wickedly.wakever.schedule

import android.app.AlarmManager
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.text.format.DateFormat
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sh.wickedly.wakever.R
import sh.wickedly.wakever.alarm.AlarmNotifications
import sh.wickedly.wakever.alarm.AlarmReceiver
import sh.wickedly.wakever.alarm.app
import sh.wickedly.wakever.alarm.notifications
import sh.wickedly.wakever.alarm.planned
import sh.wickedly.wakever.alarm.repo
import sh.wickedly.wakever.alarm.saveDaily
import sh.wickedly.wakever.alarm.waitFor
import sh.wickedly.wakever.alarm.send
import sh.wickedly.wakever.alarm.stopApp
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.db.Calendar_event
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.ShiftMode
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.widget.NextAlarmWidget

/** Alarms saved as a user would, planned with AlarmManager, and the notices around them. */
@RunWith(AndroidJUnit4::class)
class SchedulingTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun eachTriggerKindRingsOnItsNextDay() = runBlocking {
        val zone = TimeZone.of("Europe/Amsterdam")
        // Turns a start hour into a whole-hour LocalTime, or into no start for null, saves the
        // type and returns its id.
        fun type(name: String, kind: DayKind, start: Int?) = runBlocking {
            repo.saveShiftType(ShiftType(name = name, colorArgb = 0, dayKind = kind, shiftStart = start?.let { LocalTime(it, 0) }))
        }
        val early = type("Early", DayKind.WORK, 6)
        val night = type("Night", DayKind.WORK, 22)
        val off = type("Off", DayKind.OFF, null)
        val schedule = repo.createSchedule("Mine")
        // 1 December starts early, early, off, off: the 25th is early, the 24th off but painted night from 21:00.
        repo.saveCycle(schedule, CycleSource(0, LocalDate(2030, 12, 1), listOf(early, early, off, off)))
        // The override starts the night at 21:00 instead of the type's own 22:00. Its
        // BeforeStart(60) alarm therefore gives 20:00 on the 24th, which is still after the 12:00
        // now.
        repo.setManualDay(schedule, LocalDate(2030, 12, 24), night, TimeOverride(LocalTime(21, 0), null))
        repo.updateSettings { it.copy(holidayRegion = HolidayRegion.NL) }
        // The group is disabled up to this date, and its daily alarm next rings on the 28th itself
        // at 08:00.
        val paused = repo.saveGroup(AlarmGroup(name = "Trip", enabled = false, disabledUntil = LocalDate(2030, 12, 28)))
        val feed = repo.addFeed(FeedKind.ICS, "http://127.0.0.1/cal.ics", "Cal", 0)
        repo.replaceEvents(
            feed,
            listOf("2030-12-26T09:00:00Z" to "Party", "2030-12-27T09:00:00Z" to "Dentist").map { (at, title) ->
                Calendar_event(feed, title, at, at, 0, title)
            },
        )
        // Every weekday at 08:00. At noon on the 24th that day's 08:00 has passed, so the plain
        // next ring would be the 25th.
        val daily = AlarmTrigger.Fixed(DayOfWeek.entries.associateWith { LocalTime(8, 0) })
        suspend fun save(alarm: Alarm) = repo.saveAlarm(alarm)
        // Early starts at 06:00 on the 25th, so one hour before is 05:00. The Once alarm's 09:00
        // has passed at noon on the 24th, so it moves to the 25th. The events at 09:00 UTC are
        // 10:00 local time.
        val expected = mapOf(
            save(Alarm(trigger = AlarmTrigger.Shift(schedule, setOf(early), ShiftMode.BeforeStart(60)))) to "2030-12-25T05:00",
            save(Alarm(trigger = AlarmTrigger.Shift(schedule, setOf(night), ShiftMode.BeforeStart(60)))) to "2030-12-24T20:00",
            // The 25th and 26th are holidays.
            save(Alarm(trigger = daily, skipHolidays = true)) to "2030-12-27T08:00",
            save(Alarm(trigger = daily, groupId = paused)) to "2030-12-28T08:00",
            save(Alarm(trigger = AlarmTrigger.Once(LocalTime(9, 0)))) to "2030-12-25T09:00",
            // 90 minutes before the dentist at 10:00; the party does not match.
            save(Alarm(trigger = AlarmTrigger.Calendar(minutesBefore = 90, titleFilter = "dent"))) to "2030-12-27T08:30",
        )
        // Noon local time on the 24th, converted in the same zone that the calculator is given.
        val now = LocalDateTime(2030, 12, 24, 12, 0).toInstant(zone)
        val next = app.container.calculator.nextOccurrences(repo.currentSnapshot(), now, zone)
        // associate gives one entry per alarm id, so equality needs the set of alarms with
        // occurrences to be exactly these six. Each entry is compared by its local date-time.
        assertEquals(expected, next.associate { it.alarmId to it.localDateTime.toString() })
    }

    @Test
    fun aChangedAlarmIsPlannedAgainWithAlarmManager() {
        val (id, at) = saveDaily()
        // The first planned fire time equals, to the millisecond, the instant that saveDaily
        // returned.
        assertEquals(at.toEpochMilliseconds(), planned(AlarmReceiver.ACTION_FIRE, id)!!.triggerAtTime)
        // An hour later: the app reschedules by itself after the change.
        val later = (at + 60.minutes).toLocalDateTime(TimeZone.currentSystemDefault()).time
        // The new wall time is one hour after the first ring in the system zone, used for all
        // seven days.
        runBlocking {
            val alarm = repo.currentSnapshot().alarms.single()
            repo.saveAlarm(alarm.copy(trigger = AlarmTrigger.Fixed(DayOfWeek.entries.associateWith { later })))
        }
        // Rescheduling follows the save asynchronously, so the test polls until the fire alarm
        // carries the new time.
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)!!.triggerAtTime == (at + 60.minutes).toEpochMilliseconds() }
    }

    @Test
    fun aRestartPlansTheAlarmsAgain() {
        val (id, at) = saveDaily()
        // A restart ends the app's process and empties AlarmManager.
        stopApp()
        // Cancelling the planned operation leaves AlarmManager with nothing for this alarm, as
        // after a reboot.
        app.getSystemService(AlarmManager::class.java).cancel(planned(AlarmReceiver.ACTION_FIRE, id)!!.operation)
        // The boot broadcast is limited to the app's package, so only its receivers get it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The safe call covers the polls made before the app has planned the alarm again.
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)?.triggerAtTime == at.toEpochMilliseconds() }
    }

    @Test
    fun theNoticeAheadSkipsTheAlarmToItsNextDay() {
        val (id, at) = saveDaily()
        // The notice ahead is expected 30 minutes before the ring.
        val ahead = planned(AlarmReceiver.ACTION_PRE_ANNOUNCE, id)!!
        assertEquals((at - 30.minutes).toEpochMilliseconds(), ahead.triggerAtTime)
        // Sending the planned intent fires the notice as if its time had come.
        ahead.send()
        var notice: Notification? = null
        waitFor { notice = notifications().firstOrNull { it.channelId == AlarmNotifications.CHANNEL_UPCOMING }; notice != null }
        // The notice's only action skips this ring. single() fails if the notice has no action or
        // several.
        notice!!.actions.single().actionIntent.send()
        val zone = TimeZone.currentSystemDefault()
        // Tomorrow keeps the same wall-clock time on the next local date. On a DST change that is
        // not 24 hours later.
        val tomorrow = at.toLocalDateTime(zone).let { LocalDateTime(it.date.plus(1, DateTimeUnit.DAY), it.time) }
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)!!.triggerAtTime == tomorrow.toInstant(zone).toEpochMilliseconds() }
        // Once the ring is skipped, the upcoming notice must also be withdrawn.
        waitFor { notifications().none { it.channelId == AlarmNotifications.CHANNEL_UPCOMING } }
    }

    @Test
    fun theBedtimeNoticeComesAtTheSleepGoal() {
        // The sleep goal is set before the alarm is saved, so the first planning already uses 60
        // minutes.
        runBlocking { repo.updateSettings { it.copy(sleepGoalMinutes = 60) } }
        val (_, at) = saveDaily()
        // The bedtime alarm is looked up by its action alone, with no alarm id.
        val bedtime = planned(AlarmReceiver.ACTION_BEDTIME)!!
        assertEquals((at - 60.minutes).toEpochMilliseconds(), bedtime.triggerAtTime)
        bedtime.send()
        val title = app.getString(R.string.bedtime_title)
        // Formatted with the platform time format for the app's context. The notice text must
        // match it word for word.
        val time = DateFormat.getTimeFormat(app).format(Date(at.toEpochMilliseconds()))
        val text = "Your alarm rings at $time: go to bed now to get enough sleep."
        waitFor { notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == title && it.extras.getString(Notification.EXTRA_TEXT) == text } }
    }

    @Test
    fun theWatchdogTellsOfAMissedAlarm() {
        // The label is what the missed-alarm notice must show as its text.
        val (_, at) = saveDaily(Alarm(label = "Early bus", trigger = AlarmTrigger.Fixed(emptyMap())))
        // Hours pass before the watchdog comes: the app's own work after the save is over by then.
        stopApp()
        // The planned ring's time passes without a ring, as if the phone had held it back.
        app.createDeviceProtectedStorageContext().getSharedPreferences("scheduler", 0).edit()
            .putLong("expected_at", System.currentTimeMillis() - 10 * 60_000).commit()
        // The preference write above makes the planned ring look ten minutes overdue. The watchdog
        // itself sits 210000 ms, three and a half minutes, after the ring.
        val watchdog = planned(AlarmReceiver.ACTION_WATCHDOG)!!
        assertEquals(at.toEpochMilliseconds() + 210_000, watchdog.triggerAtTime)
        watchdog.send()
        waitFor {
            notifications().any {
                it.channelId == AlarmNotifications.CHANNEL_MISSED && it.extras.getString(Notification.EXTRA_TEXT) == "Early bus"
            }
        }
    }

    @Test
    fun theWidgetShowsTheNextAlarm() {
        // Robolectric's AppWidgetManager shadow hosts a NextAlarmWidget with its layout, so its
        // views can be read back.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(NextAlarmWidget::class.java, R.layout.widget_next_alarm)
        val (_, at) = saveDaily()
        val time = DateFormat.getTimeFormat(app).format(Date(at.toEpochMilliseconds()))
        // The widget updates after the save, so the test polls its time view until it shows the
        // ring time in the platform format.
        waitFor { widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_time).text.toString() == time }
    }
}
