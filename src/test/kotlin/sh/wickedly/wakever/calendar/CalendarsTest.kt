/*
 * Drives calendar feeds through MainActivity under Robolectric. ICS files are written to a
 * temporary folder that a python3 process serves over HTTP on a free port, and the DeviceCalendars
 * provider supplies a device calendar. Tests add feeds either on the Calendars screen or directly
 * through repository.addFeed and calendarSync.sync. They then poll the repository, the compose
 * tree or the shadow AlarmManager through await, which idles the main looper on every pass. The
 * field initializers start a fresh folder, port and server process for each test instance, and
 * stopStub destroys the process afterwards.
 */
package sh.wickedly.wakever.calendar

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.todayIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.ui.MainActivity
import sh.wickedly.wakever.ui.screens.ScheduleCalendarScreen
import sh.wickedly.wakever.ui.theme.WakeverTheme

/** Feeds from the ICS stand-in and the device, through the app's screens, schedule and alarms. */
@RunWith(AndroidJUnit4::class)
class CalendarsTest {
    /**
     * The rule launches MainActivity before each test, so the container read below belongs to that
     * running activity's application.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, read on each access, because compose.activity is only available once the
     * rule has launched the activity.
     */
    private val container get() = compose.activity.container
    private val repository get() = container.repository
    private val zone = TimeZone.currentSystemDefault()
    /**
     * All events are dated tomorrow, so their times lie ahead of the clock whenever the test runs.
     * For example, today 2025-03-14 gives tomorrow 2025-03-15 and day "20250315".
     */
    private val tomorrow = Clock.System.todayIn(zone).plus(1, DateTimeUnit.DAY)
    private val day = stamp(tomorrow)
    private val dir = Files.createTempDirectory("ics").toFile()
    /**
     * Binding port 0 makes the OS pick a free port. The socket is closed at once so the python
     * server can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The script path is relative to the working directory. Stderr is merged into stdout, and both
     * are discarded.
     */
    private val stub = ProcessBuilder("python3", "../stubs/ics_server.py", "--port", "$port", "--dir", "$dir")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()

    @After
    fun stopStub() = stub.destroy()

    @Test
    fun linkAddedOnTheCalendarsScreenBringsItsEvents() {
        // Serves two events: a timed one at 09:00 and an all-day one that has only a date. The
        // assertion below expects them in the order served.
        serve("team.ics", event("a", "${day}T090000", "Standup"), event("b", day, "Day off", allDay = true))
        openCalendars()
        compose.onNodeWithText("Add link").performClick()
        compose.onNodeWithText("Name").performTextInput("Team")
        compose.onNodeWithText("Calendar link (https)").performTextInput(url("team.ics"))
        compose.onNodeWithText("Add").performClick()
        // A non-null lastSyncMs marks a finished sync. singleOrNull also keeps waiting if two
        // feeds named Team were present.
        await { repository.currentFeeds().singleOrNull { it.name == "Team" && it.lastSyncMs != null } }
        assertEquals(listOf("Standup", "Day off"), runBlocking { repository.currentSnapshot().events.map { it.title } })
        awaitText("Synced")
    }

    @Test
    fun deviceCalendarLinkedAfterThePermissionBringsItsEvents() {
        // Registers DeviceCalendars under the CalendarContract authority, so the app's calendar
        // queries reach it.
        Robolectric.setupContentProvider(DeviceCalendars::class.java, CalendarContract.AUTHORITY)
        openCalendars()
        awaitText("Allow")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        compose.onNodeWithText("Allow").performClick()
        // Robolectric records the permission request but delivers no result. The test therefore
        // replays the request with PERMISSION_GRANTED, using the request's own code and
        // permissions.
        shadowOf(compose.activity).lastRequestedPermission.let {
            compose.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        awaitText("Work rota")
        compose.onNodeWithText("Work rota").performClick()
        // The device calendar's id 7, returned by DeviceCalendars, becomes the feed's ref.
        await { repository.currentFeeds().singleOrNull { it.kind == FeedKind.DEVICE && it.ref == "7" && it.lastSyncMs != null } }
        assertEquals(listOf("Ward round"), runBlocking { repository.currentSnapshot().events.map { it.title } })
    }

    /** A calendar provider with one calendar holding one event. */
    class DeviceCalendars : ContentProvider() {
        /**
         * Answers every query with a single row. The values are matched to the requested
         * projection by position only, so they line up only if the app asks for its columns in
         * that order.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(columns).apply {
                // The first path segment tells a query on "calendars" apart from any other; every
                // other query gets the one event row.
                addRow(if (uri.pathSegments[0] == "calendars") arrayOf(7L, "Work rota", 0) else arrayOf(70L, 1L, 2L, 0, "Ward round", null))
            }
        /**
         * Only query returns data; insert, delete and update change nothing and report nothing
         * changed.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun syncNowOnABrokenFeedShowsItsErrorAndKeepsItsEvents() {
        serve("work.ics", event("a", "${day}T090000", "Standup"))
        synced("work.ics")
        // After a good sync, the file is replaced with HTML, so the next sync reaches the server
        // but cannot parse the feed.
        File(dir, "work.ics").writeText("<html>moved</html>")
        openCalendars()
        compose.onNodeWithContentDescription("Sync now").performClick()
        awaitText("Calendar sync failed: not an iCalendar feed")
        // The one event from the earlier good sync is still present after the failed sync.
        assertEquals(1, runBlocking { repository.currentSnapshot().events.size })
    }

    @Test
    fun calendarAlarmIsSetTheMinutesBeforeTheFirstMatchingEvent() {
        // The events are served out of time order: Dentist at 07:00, Shift B at 12:00 and Shift A
        // at 10:00. With the filter "shift", Dentist is excluded despite being earliest, and Shift
        // A at 10:00 is the first match.
        serve("shifts.ics", event("a", "${day}T070000", "Dentist"), event("b", "${day}T120000", "Shift B"),
            event("c", "${day}T100000", "Shift A"))
        synced("shifts.ics")
        runBlocking { repository.saveAlarm(Alarm(trigger = AlarmTrigger.Calendar(minutesBefore = 45, titleFilter = "shift"))) }
        // 10:00 minus 45 minutes gives 09:15 tomorrow, converted in the system zone to epoch
        // milliseconds.
        val expected = tomorrow.atTime(9, 15).toInstant(zone).toEpochMilliseconds()
        val alarms = shadowOf(compose.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Only an alarm at exactly that millisecond satisfies the wait.
        await { alarms.scheduledAlarms.firstOrNull { it.triggerAtMs == expected } }
    }

    @Test
    fun ruleMakesDaysWithEarlyInTheTitleEarlyShifts() {
        // An all-day event "Early (ward 3)" falls tomorrow, and a timed "Late meeting" falls the
        // day after at 08:00.
        serve("roster.ics", event("a", day, "Early (ward 3)", allDay = true),
            event("b", "${stamp(tomorrow.plus(1, DateTimeUnit.DAY))}T080000", "Late meeting"))
        synced("roster.ics")
        // Waits until the snapshot holds any schedule and uses the first id found.
        val scheduleId = await { repository.currentSnapshot().schedules.keys.firstOrNull() }
        // Replaces the activity's content with the schedule calendar screen alone, passing a
        // trailing lambda that does nothing.
        compose.activity.setContent { WakeverTheme { ScheduleCalendarScreen(scheduleId) {} } }
        // The feed is listed under its name, which synced() set to the file name.
        awaitText("roster.ics")
        compose.onNodeWithText("roster.ics").performClick()
        compose.onNodeWithText("Add rule").performClick()
        compose.onNodeWithText("Title contains").performTextInput("early")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Waits until the new rule is stored as a calendar source for this schedule before reading
        // the snapshot.
        await { repository.currentSnapshot().calendarSources[scheduleId] }
        val snapshot = runBlocking { repository.currentSnapshot() }
        // Asks the calculator for the shift type on a given date in the system zone and returns
        // its name, or null if there is none.
        val shift = { d: LocalDate -> container.calculator.shiftTypeOn(snapshot, scheduleId, d, zone)?.name }
        assertEquals("Early", shift(tomorrow))
        // "Late meeting" does not contain "early", so the following day has no shift.
        assertEquals(null, shift(tomorrow.plus(1, DateTimeUnit.DAY)))
    }

    private fun openCalendars() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Integrations").performScrollTo().performClick()
        compose.onNodeWithText("Calendars").performClick()
    }

    private fun url(file: String) = "http://127.0.0.1:$port/$file"

    /**
     * Turns the ISO date 2025-03-15 into 20250315, the form iCalendar dates use.
     */
    private fun stamp(date: LocalDate) = date.toString().replace("-", "")

    /**
     * Builds one VEVENT with CRLF line ends. With allDay, DTSTART gets VALUE=DATE, so start must
     * then be a bare date such as day.
     */
    private fun event(uid: String, start: String, title: String, allDay: Boolean = false) =
        "BEGIN:VEVENT\r\nUID:$uid\r\nDTSTART${if (allDay) ";VALUE=DATE" else ""}:$start\r\nSUMMARY:$title\r\nEND:VEVENT\r\n"

    /** Puts a calendar with [events] in the stand-in's folder and waits until it serves. */
    private fun serve(file: String, vararg events: String) {
        File(dir, file).writeText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n${events.joinToString("")}END:VCALENDAR\r\n")
        // The server may still be starting. runCatching turns a refused connection into null, so
        // await keeps retrying until a connection succeeds.
        await { runCatching { Socket("127.0.0.1", port).close() }.getOrNull() }
    }

    private fun synced(file: String) = runBlocking {
        // The url is stored as the feed's ref and the file name as its name.
        val id = repository.addFeed(FeedKind.ICS, url(file), file, 0)
        // Syncs the new feed directly, without going through the screens, and waits for the sync
        // to finish.
        container.calendarSync.sync(repository.currentFeeds().first { it.id == id })
    }

    /**
     * substring = true lets a shown sentence contain the text. fetchSemanticsNodes returns an
     * empty list, and so null here, until a matching node exists.
     */
    private fun awaitText(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull() }

    /**
     * Polls read for up to 10 seconds, idling the main looper before each try. If read never
     * returns non-null, waitUntil throws.
     */
    private fun <T : Any> await(read: suspend () -> T?): T {
        var result: T? = null
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            result = runBlocking { read() }
            result != null
        }
        // result is non-null here, because waitUntil returns only after the condition held.
        return result!!
    }
}
