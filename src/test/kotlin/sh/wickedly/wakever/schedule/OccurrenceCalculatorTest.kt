/*
 * Checks the shared occurrence calculator against data written through the repository. Each test
 * saves shift types, schedules, days, alarms or overrides with repo, then asks next for the rings
 * after a given instant. next reads the current snapshot and runs nextOccurrences in the Amsterdam
 * zone. It turns each result into an ISO instant string, so the expectations are plain UTC text.
 */
package sh.wickedly.wakever.schedule

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import sh.wickedly.wakever.alarm.AlarmActions
import sh.wickedly.wakever.alarm.app
import sh.wickedly.wakever.alarm.repo
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.ShiftMode
import sh.wickedly.wakever.model.ShiftType

/** The calculator's edge cases, on data saved through the repository. */
@RunWith(AndroidJUnit4::class)
class OccurrenceCalculatorTest {
    /**
     * Amsterdam is UTC+1 in winter and UTC+2 in summer. The expected UTC strings and both DST
     * dates below depend on that.
     */
    private val zone = TimeZone.of("Europe/Amsterdam")

    private fun next(now: String): List<String> = runBlocking {
        app.container.calculator.nextOccurrences(repo.currentSnapshot(), Instant.parse(now), zone)
            .map { it.instant.toString() }
    }

    @Test
    fun aNightShiftAfterMidnightRingsTheEveningBeforeAndGoesByThatDate() = runBlocking {
        val night = repo.saveShiftType(ShiftType(name = "Night", colorArgb = 0, dayKind = DayKind.WORK, shiftStart = LocalTime(0, 30)))
        val schedule = repo.createSchedule("Mine")
        repo.setManualDay(schedule, LocalDate(2030, 12, 25), night)
        val id = repo.saveAlarm(Alarm(trigger = AlarmTrigger.Shift(schedule, mode = ShiftMode.BeforeStart(60))))
        // The shift starts at 00:30 on the 25th. Sixty minutes before is 23:30 local time on the
        // 24th, which is 22:30 UTC.
        assertEquals(listOf("2030-12-24T22:30:00Z"), next("2030-12-24T12:00:00Z"))
        // The skip is keyed on the 24th, the date of the ring, not on the 25th of the shift, and
        // that alone leaves nothing to ring.
        repo.upsertOverride(id, LocalDate(2030, 12, 24), AlarmActions.OVERRIDE_SKIP, null)
        assertEquals(emptyList<String>(), next("2030-12-24T12:00:00Z"))
    }

    @Test
    fun onDstDaysAMissingTimeMovesOnAndADoubledTimeRingsOnce() = runBlocking {
        repo.saveAlarm(Alarm(trigger = AlarmTrigger.Fixed(mapOf(DayOfWeek.SUNDAY to LocalTime(2, 30)))))
        // 31 March 2030: 02:00 becomes 03:00, so 02:30 rings at 03:30 summer time.
        assertEquals(listOf("2030-03-31T01:30:00Z"), next("2030-03-30T12:00:00Z"))
        // 27 October 2030: 02:30 comes twice; the first rings, then the next Sunday.
        assertEquals(listOf("2030-10-27T00:30:00Z"), next("2030-10-26T12:00:00Z"))
        // From one minute past the first 02:30, the second 02:30 (01:30 UTC) must not come back.
        // The search moves to 3 November at 02:30 winter time, which is 01:30 UTC.
        val after = (Instant.parse("2030-10-27T00:30:00Z") + 1.minutes).toString()
        assertEquals(listOf("2030-11-03T01:30:00Z"), next(after))
    }

    @Test
    fun nothingRingsOnAnEmptySchedule() = runBlocking {
        // First with no alarms at all, then with a shift alarm whose schedule has no days.
        assertEquals(emptyList<String>(), next("2030-12-24T12:00:00Z"))
        val schedule = repo.createSchedule("Empty")
        repo.saveAlarm(Alarm(trigger = AlarmTrigger.Shift(schedule, mode = ShiftMode.AtTime(LocalTime(7, 0)))))
        assertEquals(emptyList<String>(), next("2030-12-24T12:00:00Z"))
    }
}
