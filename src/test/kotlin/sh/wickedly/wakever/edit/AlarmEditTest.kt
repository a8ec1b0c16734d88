/*
 * UI tests for the alarms tab and the alarm editor, run under Robolectric on a 400 by 2000 dp
 * screen. The small helpers tap, type, shows and until idle the main looper and compose after each
 * action, so repository writes and recomposition settle before the next step. Alarms are either
 * seeded through the repository or built in the editor. Results are read back from
 * repository.currentSnapshot and compared as whole Alarm values.
 */
package sh.wickedly.wakever.edit

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DayOfWeek.MONDAY
import kotlinx.datetime.DayOfWeek.TUESDAY
import kotlinx.datetime.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmExtras
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSeries
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DismissChallenge
import sh.wickedly.wakever.model.LightPlan
import sh.wickedly.wakever.model.ProfileOverride
import sh.wickedly.wakever.model.SoundStage
import sh.wickedly.wakever.ui.MainActivity
import sh.wickedly.wakever.ui.WakeverViewModel

/** The alarms tab and the alarm editor, driven as a user would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class AlarmEditTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val repository get() = compose.activity.container.repository
    /**
     * This speaker serves both as the bonded device registered in the shadow Bluetooth adapter and
     * as the output expected in the saved alarm.
     */
    private val speaker = AlarmOutput.Bluetooth("00:11:22:33:44:55", "Kitchen speaker")

    private fun alarms() = runBlocking { repository.currentSnapshot().alarms }
    /**
     * Runs the tasks posted to Robolectric's main looper, then waits until compose is idle, so
     * callbacks and the recomposition they cause have both happened.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { idle(); check() }
    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); idle() }
    /**
     * performTextReplacement clears the field before typing, so any default value it held is
     * replaced rather than extended.
     */
    private fun type(field: String, text: String) { compose.onNodeWithText(field).performTextReplacement(text); idle() }
    private fun shows(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * "Alarms" can match more than one node, so the first match is clicked.
     */
    private fun openAlarms() = compose.onAllNodesWithText("Alarms")[0].performClick().also { idle() }
    /**
     * Saves an alarm for Monday at 07:00, then opens the tab so the alarm is listed.
     */
    private fun seed(label: String, extras: AlarmExtras = AlarmExtras()) {
        runBlocking { repository.saveAlarm(Alarm(label = label, trigger = AlarmTrigger.Fixed(mapOf(MONDAY to LocalTime(7, 0))), extras = extras)) }
        openAlarms()
    }

    @Test
    fun newAlarmMadeInTheEditorIsSavedListedAndReopenedAsSaved() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission is granted, and the device is named and made the only bonded device, so
        // the Output picker can list "Kitchen speaker".
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(speaker.address)
        shadowOf(device).setName(speaker.name)
        shadowOf(adapter).setBondedDevices(setOf(device))

        openAlarms()
        tap("+")
        compose.onNodeWithText("Name").performTextInput("Early run")
        tap("No days"); tap("Mon"); tap("Tue"); tap("Time")
        // On the time dial, "6 hours" picks the hour, "00" switches to minutes, and "30 minutes"
        // completes 06:30.
        compose.onNodeWithContentDescription("6 hours").performClick()
        tap("00")
        compose.onNodeWithContentDescription("30 minutes").performClick()
        tap("OK"); tap("Done")
        tap("Sound and snooze")
        tap("Sound"); type("Stream URL", "http://radio.test/live"); tap("Done")
        tap("Output"); tap(speaker.name); type("Fall back after", "5"); tap("Done")
        // Sets the first node that has a SetProgress action to 60, which the expected alarm holds
        // as volumePercent 60.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        // Adds a later stage with After set to 10 and the calm stream; it is expected as
        // SoundStage(10, …).
        tap("Then play"); tap("+"); type("After", "10")
        tap("Sound"); type("Stream URL", "http://radio.test/calm"); tap("Done"); tap("Done"); tap("Done")
        tap("Fallback order"); tap("+"); tap("Phone"); tap("Done"); tap("Done"); tap("Done")
        tap("Save")
        until { alarms().isNotEmpty() }
        val saved = alarms().single()
        val time = LocalTime(6, 30)
        // Fields the steps did not touch keep Alarm's and AlarmExtras' defaults. "Fall back after"
        // 5 is expected as fallbackSeconds = 5 on the speaker.
        val expected = Alarm(
            id = saved.id,
            label = "Early run",
            sound = AlarmSound.Stream("http://radio.test/live").encode(),
            trigger = AlarmTrigger.Fixed(mapOf(MONDAY to time, TUESDAY to time)),
            extras = AlarmExtras(
                output = speaker.copy(fallbackSeconds = 5),
                volumePercent = 60,
                stages = listOf(SoundStage(10, AlarmSound.Stream("http://radio.test/calm"))),
                fallbackOutputs = listOf(AlarmOutput.Phone),
            ),
        )
        assertEquals(expected, saved)
        shows("06:30")
        compose.onNodeWithText("Next on", substring = true).assertExists()

        // A plug is listed only by a light backend: it is seeded, with the fields the steps above
        // left alone; the editor reopens with them and saves them unchanged.
        val full = expected.copy(
            challenge = DismissChallenge.MATH, series = AlarmSeries(), skipHolidays = true,
            profileOverride = ProfileOverride(snoozeMinutes = 5),
            extras = expected.extras.copy(
                output = speaker.copy(fallbackSeconds = 5, plug = "dirigera:p1"), light = LightPlan(listOf("dirigera:lamp1")),
                wakeCheckMinutes = 3, extraOutputs = listOf(AlarmOutput.Phone), minVolumePercent = 20,
            ),
        )
        // full sets the fields the editor steps left alone: challenge, series, holidays, profile
        // override, plug, light plan and the other extras. A save through the editor must then
        // return all of them unchanged.
        runBlocking { repository.saveAlarm(full) }
        // The editor opens on the screens' snapshot: wait until it holds the seeded alarm.
        until { ViewModelProvider(compose.activity)[WakeverViewModel::class.java].snapshot.value?.alarms == listOf(full) }
        tap("Early run")
        // The summary joins the day names and the time with " · ".
        compose.onNodeWithText("Mon Tue · 06:30").assertExists()
        compose.onNodeWithText("http://radio.test/live · Kitchen speaker").assertExists()
        type("Name", "Early run 2")
        tap("Save")
        until { alarms().single().label == "Early run 2" }
        // Only the label may differ from full after the editor's save.
        assertEquals(full.copy(label = "Early run 2"), alarms().single())
    }

    @Test
    fun outputTestShowsItsResult() {
        // The speaker has a fallback grace of 5 seconds.
        seed("Test me", AlarmExtras(output = speaker.copy(fallbackSeconds = 5)))
        tap("Test me"); tap("Sound and snooze"); tap("Test output")
        // The speaker is not connected: after its grace the phone takes over.
        compose.waitUntil(30_000) {
            // Each pass advances the main looper's clock by one second, so the 5-second grace can
            // elapse well within the 30-second wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodesWithText("The speaker stayed silent; the phone took over.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun swipedAwayAlarmComesBackWithUndo() {
        seed("Swipe me")
        // A left swipe removes the alarm from the repository; Undo is then expected to restore it
        // with the same label.
        compose.onNodeWithText("Swipe me").performTouchInput { swipeLeft() }
        until { alarms().isEmpty() }
        tap("Undo")
        until { alarms().map { it.label } == listOf("Swipe me") }
    }

    @Test
    fun saveIsRefusedWithoutDaysAndTakesAnEmptyName() {
        openAlarms()
        tap("+")
        compose.onNodeWithText("No days").assertExists()
        // A new alarm starts with no days, and Save stays disabled until at least one day is
        // picked.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        tap("No days"); tap("Wed"); tap("Done")
        tap("Save")
        until { alarms().isNotEmpty() }
        // The name was never typed, so the alarm is saved with an empty label.
        assertEquals("", alarms().single().label)
        // A blank name shows as the alarm's kind.
        shows("Fixed time")
    }
}
