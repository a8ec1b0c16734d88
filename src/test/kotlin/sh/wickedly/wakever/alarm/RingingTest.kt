/*
 * Drives the whole ring path under Robolectric. Each test saves an alarm, fires it, starts the
 * service the app asked for and launches AlarmActivity over it. It then acts through the screen or
 * AlarmService's request helpers, and hands each resulting request to the same service controller
 * with deliverNext. Finally it checks the sound players, the alarm stream volume, the stored
 * snoozes and the next entry AlarmManager holds. A request has to be delivered before waiting on
 * AlarmService.state, or the wait cannot end.
 */
package sh.wickedly.wakever.alarm

import android.app.AlarmManager
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmExtras
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSeries
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DismissChallenge
import sh.wickedly.wakever.model.ProfileOverride
import sh.wickedly.wakever.model.SoundStage

/** A planned alarm rings through AlarmService and its screen, then is snoozed or dismissed. */
@RunWith(AndroidJUnit4::class)
class RingingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so tearDown can destroy the service.
     */
    private var service: ServiceController<AlarmService>? = null
    /**
     * Replaced when a test relaunches the ringing screen.
     */
    private var screen: ActivityScenario<AlarmActivity>? = null
    /**
     * Reads the alarm stream volume, which prepareAudio sets to 3 before each test.
     */
    private val volume get() = app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM)

    @Before
    fun setUp() = prepareAudio()

    @After
    fun tearDown() {
        service?.destroy()
        // stopApp ends the app's background reschedules, so this test's PendingIntents cannot
        // reach the next test's app in the same JVM.
        stopApp()
    }

    /** Rings [alarm] as AlarmManager fires it and opens the ringing screen. */
    private fun ring(alarm: Alarm, aloud: Boolean = true): Long {
        // By default saveDaily puts the ring two hours ahead. Sending the planned entry acts as if
        // that time had come.
        val (id, _) = saveDaily(alarm)
        planned(AlarmReceiver.ACTION_FIRE, id)!!.send()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // With aloud = false, startService returns before any player starts, as when a Bluetooth
        // output is still awaited.
        service = startService(aloud)
        screen = ActivityScenario.launch(AlarmActivity::class.java)
        return id
    }

    /** Rings a series of two, 10 minutes apart, for its first ring 3 minutes ago; its id and ring. */
    private fun ringSeries(): Pair<Long, Instant> {
        val alarm = Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), series = AlarmSeries(count = 2, intervalMinutes = 10))
        // The first ring is 3 minutes in the past and the second 7 minutes ahead, so the second is
        // still pending when the test acts.
        val (id, at) = saveDaily(alarm, minutesFromNow = -3)
        // Sent by hand because the first ring's time has already passed.
        app.sendBroadcast(fireIntent(id, at))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        service = startService()
        screen = ActivityScenario.launch(AlarmActivity::class.java)
        return id to at
    }

    @Test
    fun aFiredAlarmShowsItsLabelPlaysRampedAndSnoozes() {
        val id = ring(Alarm(label = "Morning run", trigger = AlarmTrigger.Fixed(emptyMap())))
        compose.onNodeWithText("Morning run").assertExists()
        // The ramp starts at the floor volume, not at silence.
        assertEquals(VolumeCurve.DEFAULT_FLOOR, playing().single().leftVolume, 0.001f)
        // Halfway through the 60 s ramp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // After 30 of the 60 seconds, the volume should sit at the curve's gain for 0.5, within
        // 0.02.
        assertEquals(VolumeCurve.gain(0.5f), playing().single().leftVolume, 0.02f)
        compose.onNodeWithText("Now playing: telefoon").assertExists()

        val before = Clock.System.now()
        compose.onNodeWithText("Snooze").performClick()
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
        // The snooze that ends up in AlarmManager must be at least 9 minutes after the tap.
        assertTrue(snoozePlanned(id) >= (before + 9.minutes).toEpochMilliseconds())
    }

    @Test
    fun aMissingSpeakerFallsBackAfterItsGrace() {
        val speaker = AlarmOutput.Bluetooth("00:11:22:33:44:55", "Speaker", fallbackSeconds = 5)
        ring(Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), extras = AlarmExtras(output = speaker)), aloud = false)
        // The speaker is awaited for 15 s; its grace of 5 s ends first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { playing().isNotEmpty() }
        // After the grace, sound comes from the fallback, whose activeName the service reports.
        assertEquals("wekgeluid", service!!.get().audio!!.activeName)
    }

    @Test
    fun aStageSilencesTheOutputsBeforeIt() {
        // The default output plus the extra Phone output give two players, and the stage after 1
        // minute adds a third.
        val extras = AlarmExtras(extraOutputs = listOf(AlarmOutput.Phone), stages = listOf(SoundStage(afterMinutes = 1)))
        ring(Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), extras = extras))
        waitFor { playing().size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        waitFor { players.size == 3 && players[2].state == ShadowMediaPlayer.State.STARTED }
        // Only the stage's player is still playing, because the two earlier players stop when it
        // starts.
        assertEquals(listOf(players[2]), playing())
    }

    @Test
    fun dismissStopsTheSoundRestoresTheVolumeAndEndsTheSeries() {
        val (id, at) = ringSeries()
        // While it rings, the alarm stream stands at 7, the top of the range prepareAudio
        // describes, not the 3 set before.
        assertEquals(7, volume)
        compose.onNodeWithText("Dismiss").performClick()
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
        assertEquals(emptyList<Any>(), playing())
        // Dismiss restores the volume that was set before the ring.
        assertEquals(3, volume)
        // The series' second ring, 10 minutes after the first, is done too: next is tomorrow.
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)!!.triggerAtTime == at.toEpochMilliseconds() + 86_400_000 }
    }

    @Test
    fun continueSeriesLetsTheNextRingCome() {
        val (id, at) = ringSeries()
        // Continue series ends only this ring, so AlarmManager must next hold the second ring at
        // at + 10 minutes.
        compose.onNodeWithText("Continue series").performClick()
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)!!.triggerAtTime == (at + 10.minutes).toEpochMilliseconds() }
    }

    @Test
    fun aMathChallengeRefusesAWrongAnswer() {
        ring(Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), challenge = DismissChallenge.MATH))
        compose.onNodeWithText("Dismiss").performClick()
        // The question reads like 12 + 30 = ?. The suffix is cut off and the addends are summed,
        // giving 42 in that case.
        val sum = compose.onNodeWithText("= ?", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.removeSuffix(" = ?").split(" + ").sumOf { it.toInt() }
        // The sum plus one is always wrong, and it must be refused without any request to the
        // service.
        compose.onNode(hasSetTextAction()).performTextInput("${sum + 1}")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Not quite. Try again.").assertExists()
        assertNull(shadowOf(app).peekNextStartedService())
        // performTextReplacement clears the wrong answer instead of appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("$sum")
        compose.onNodeWithText("OK").performClick()
        // The dismiss request is only peeked, not delivered, so it counts just as proof that the
        // right answer was accepted.
        assertEquals(AlarmService.ACTION_DISMISS, shadowOf(app).peekNextStartedService()?.action)
    }

    @Test
    fun aWakeCheckRingsAfterDismissUntilASwipe() {
        val id = ring(Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), extras = AlarmExtras(wakeCheckMinutes = 5)))
        // Taken before the tap, so the measured delay includes delivering the dismiss.
        val dismissedAt = System.currentTimeMillis()
        compose.onNodeWithText("Dismiss").performClick()
        service!!.deliverNext()
        var check: ShadowAlarmManager.ScheduledAlarm? = null
        // The wake check is found as the entry whose intent carries EXTRA_WAKE_CHECK.
        waitFor {
            check = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .firstOrNull { shadowOf(it.operation).savedIntent.getBooleanExtra(AlarmService.EXTRA_WAKE_CHECK, false) }
            check != null
        }
        // 5 minutes is 300_000 ms, and up to 10 seconds more allows for the time between the tap
        // and the planning.
        assertTrue(check!!.triggerAtTime - dismissedAt in 300_000L..310_000L)
        check!!.send()
        // The wake check's broadcast makes the app request the service again, and the same
        // controller takes that request.
        service!!.deliverNext()
        waitFor { AlarmService.state.value?.wakeCheck == true && playing().isNotEmpty() }
        assertEquals(id, AlarmService.state.value!!.alarmId)
        // A fresh screen is launched so it shows the wake check state.
        screen!!.close()
        ActivityScenario.launch(AlarmActivity::class.java)
        compose.onNodeWithText("Are you awake?").assertExists()
        // The wake check is ended by this swipe, not by a tap.
        compose.onNodeWithText("Swipe to confirm you're awake").performTouchInput { swipeRight() }
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
    }

    @Test
    fun noSnoozeIsLeftAfterTheProfilesMaximum() {
        // maxSnoozes = 1 allows exactly one snooze for this alarm.
        val id = ring(Alarm(trigger = AlarmTrigger.Fixed(emptyMap()), profileOverride = ProfileOverride(maxSnoozes = 1)))
        AlarmService.requestSnooze(app)
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
        snoozePlanned(id)
        // The snooze rings.
        planned(AlarmReceiver.ACTION_FIRE, id)!!.send()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // The snooze's ring goes to the existing service controller.
        service!!.deliverNext()
        waitFor { AlarmService.state.value != null }
        // With its one snooze used, the ring offers no further snooze.
        assertFalse(AlarmService.state.value!!.canSnooze)
        assertEquals(1, AlarmService.state.value!!.snoozeCount)
        AlarmService.requestSnooze(app)
        service!!.deliverNext()
        shadowOf(Looper.getMainLooper()).idle()
        // The second snooze request is ignored: the stored count stays 1 and the same alarm keeps
        // ringing.
        assertEquals(1L, await { repo.currentSnapshot() }.snoozes.single().count)
        assertEquals(id, AlarmService.state.value?.alarmId)
    }
}
