/*
 * Drives MainActivity on Robolectric with a Compose test rule, clicking the schedule tab, its
 * menus, shift types and settings by their visible text, then checks the repository snapshot or
 * AlarmManager. Every UI step goes through tap, which scrolls into view, clicks and then idles
 * both the main looper and Compose. Repository state is checked through waitFor, which polls
 * currentSnapshot for up to ten seconds and returns the snapshot that met the condition. Dates are
 * worked out from today in the system zone, so the expectations move with the day the tests run.
 */
package sh.wickedly.wakever.schedule.ui

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import sh.wickedly.wakever.container
import sh.wickedly.wakever.data.Snapshot
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.ShiftMode
import sh.wickedly.wakever.ui.MainActivity

/** The schedule tab, shift types and day profiles as a user drives them. */
@RunWith(AndroidJUnit4::class)
class ScheduleScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the running activity's container on each use, so it is the app's own
     * repository.
     */
    private val repository get() = compose.activity.container.repository
    private val today get() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    @Before
    fun defaults() {
        // The tests expect a schedule to exist before they touch the screen; this blocks until the
        // snapshot has one.
        waitFor { it.schedules.isNotEmpty() }
    }

    @Test
    fun paintedDaysAndAFourDayRhythmShowOnEveryDayOfTheMonth() {
        click("Paint")
        click("Early")
        val painted = listOf(2, 9, 16)
        // Each tap paints one day with the selected Early type.
        painted.forEach { tap(day(it)) }
        waitFor { it.schedules.values.single().manual.entries.size == 3 }
        click("Done")
        click("Rhythm")
        compose.onNodeWithText("Cycle length (days)").performTextReplacement("4")
        click("Late"); click("Day 1"); click("Day 2")
        click("Off"); click("Day 3")
        // The first "No rhythm" entry is tapped to pick an empty slot for Day 4.
        tap(compose.onAllNodesWithText("No rhythm")[0]); click("Day 4")
        click("Save")
        shows("Late")

        val pattern = listOf("Late", "Late", "Off", null)
        val first = LocalDate(today.year, today.month, 1)
        var date = first
        while (date.month == first.month) {
            // The rhythm counts from today: a day's slot is its distance from today modulo 4, and
            // mod gives 0..3 for earlier days too. With today on the 10th, the 8th is -2 days away
            // and -2 mod 4 is 2, so it is Off. Painted days win over the rhythm.
            val expected = if (date.day in painted) "Early" else pattern[today.daysUntil(date).mod(4)]
            val texts = day(date.day).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
            // A day cell's texts hold its number and, unless the slot is empty, one shift name.
            // Blank texts are dropped, and listOfNotNull drops the null of Day 4.
            assertEquals("$date", listOfNotNull(date.day.toString(), expected), texts.filter { it.isNotBlank() })
            date = date.plus(1, DateTimeUnit.DAY)
        }
    }

    @Test
    fun aShiftAlarmFollowsThePaintedDay() {
        // Allows exact alarms in Robolectric's AlarmManager before the app plans one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val scheduleId = runBlocking { repository.currentSnapshot().schedules.keys.single() }
        runBlocking { repository.saveAlarm(Alarm(trigger = AlarmTrigger.Shift(scheduleId, mode = ShiftMode.BeforeStart(60)))) }
        val shiftDay = today.plus(2, DateTimeUnit.DAY)
        // Two days ahead may fall in the next month, which the calendar shows only after Next.
        if (shiftDay.month != today.month) click("Next")
        click("Paint")
        click("Early")
        tap(day(shiftDay.day))

        // Early starts at 07:00; the app's observer plans the ring an hour before.
        val expected = shiftDay.atTime(LocalTime(6, 0)).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        val alarms = compose.activity.getSystemService(AlarmManager::class.java)
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The ring is read from AlarmManager's next alarm clock. The looper is idled on each
            // poll so that the app's work after the paint can run.
            alarms.nextAlarmClock?.triggerTime == expected
        }
    }

    @Test
    fun aScheduleIsCreatedRenamedMadePrimaryAndDeleted() {
        val first = runBlocking { repository.currentSnapshot().schedules.keys.single() }
        menu("New schedule")
        compose.onNodeWithText("Name").performTextReplacement("Nights")
        click("OK")
        shows("Nights")
        menu("Rename")
        compose.onNodeWithText("Name").performTextReplacement("Night crew")
        click("OK")
        // The new schedule's id is the only key other than the starting one.
        val id = waitFor { s -> s.schedules.values.any { it.name == "Night crew" } }.schedules.keys.single { it != first }
        menu("Make primary")
        waitFor { it.settings.primaryScheduleId == id }
        menu("Delete")
        click("OK")
        // Deleting the primary schedule leaves the first one as the only schedule and makes it
        // primary again.
        waitFor { it.schedules.keys == setOf(first) && it.settings.primaryScheduleId == first }
        shows("My schedule")
    }

    @Test
    fun aNewShiftTypeAppearsInThePaintPalette() {
        menu("Manage shift types")
        click("+")
        compose.onNodeWithText("Name").performTextReplacement("Training")
        click("Save")
        shows("Training")
        tap(compose.onNodeWithContentDescription("Back"))
        click("Paint")
        // click fails unless exactly one node shows this text, so this checks that the palette
        // lists the new type.
        click("Training")
    }

    @Test
    fun aProfileChangeReachesTheNextRing() {
        runBlocking { repository.saveAlarm(Alarm(trigger = AlarmTrigger.Fixed(DayOfWeek.entries.associateWith { LocalTime(12, 0) }))) }
        click("Settings"); click("Days and holidays"); click("Day profiles")
        // The first snooze field belongs to the work-day profile, as the wait below confirms
        // through workProfile.
        compose.onAllNodesWithText("Snooze length")[0].performTextReplacement("12")
        // Every day a work day, so the next ring takes the work-day profile whatever today is.
        click("Sat"); click("Sun")
        val snapshot = waitFor { it.settings.workProfile.snoozeMinutes == 12 && it.settings.workDays.size == 7 }
        val next = compose.activity.container.calculator.nextOccurrences(snapshot, Clock.System.now(), TimeZone.currentSystemDefault())
        // single() also checks that the one alarm yields exactly one next occurrence.
        assertEquals(12, next.single().profile.snoozeMinutes)
    }

    /**
     * Requiring a click action picks the calendar cell rather than other text with the same
     * digits.
     */
    private fun day(n: Int) = compose.onNode(hasText(n.toString()) and hasClickAction())

    private fun click(text: String) = tap(compose.onNodeWithText(text))

    private fun tap(node: SemanticsNodeInteraction) {
        // Into view first where it sits in a scrolling column.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets a dialog's window lay out before Compose is asked to be idle.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun menu(item: String) {
        tap(compose.onNodeWithContentDescription("More"))
        click(item)
    }

    private fun waitFor(condition: (Snapshot) -> Boolean): Snapshot {
        var snapshot: Snapshot? = null
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            snapshot = runBlocking { repository.currentSnapshot() }
            // The latest snapshot is kept so the caller receives the one that met the condition.
            condition(snapshot!!)
        }
        return snapshot!!
    }
}
