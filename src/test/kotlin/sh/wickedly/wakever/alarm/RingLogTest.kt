/*
 * Tests the ring log at two levels. The first is RingLogCodec's list operations on plain values.
 * The second is the reliability screen, reached through Settings after a real ring or a tap on the
 * test alarm button. prepareAudio gives every test loading sound sources, and tearDown destroys
 * any service a test started.
 */
package sh.wickedly.wakever.alarm

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.ui.MainActivity

/** The ring log's stored form, and the reliability screen with its log and test alarm. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RingLogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set only by tests that start AlarmService, so tearDown can destroy it; otherwise it stays
     * null.
     */
    private var service: ServiceController<AlarmService>? = null

    @Before
    fun setUp() = prepareAudio()

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun openReliability() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Updates, backup, reliability").performClick()
        compose.onNodeWithText("Reliability").performClick()
    }

    @Test
    fun theCodecKeepsTheNewestEntryPerRing() {
        // Both a null value and an unparsable value give an empty log rather than an error.
        assertEquals(emptyList<RingLogEntry>(), RingLogCodec.parse(null))
        assertEquals(emptyList<RingLogEntry>(), RingLogCodec.parse("not json"))
        val first = RingLogEntry(alarmId = 1, scheduledAtMs = 1_000, firedAtMs = 1_250)
        val heard = first.copy(audibleAtMs = 1_900, source = "phone")
        var log = RingLogCodec.upsert(emptyList(), first)
        log = RingLogCodec.upsert(log, RingLogEntry(alarmId = 2, scheduledAtMs = 500, firedAtMs = 600))
        // heard equals first except for audibleAtMs and source, so it takes first's place instead
        // of adding a third entry.
        log = RingLogCodec.upsert(log, heard)
        // Entries come back ordered by firedAtMs, so alarm 2's 600 comes before alarm 1's 1_250.
        assertEquals(listOf(600L, 1_250L), log.map { it.firedAtMs })
        assertEquals(log, RingLogCodec.parse(RingLogCodec.encode(log)))
        // lateMs is fired minus scheduled, 1_250 − 1_000 = 250. timeToSoundMs is audible minus
        // fired, 1_900 − 1_250 = 650.
        assertEquals(250L to 650L, heard.lateMs to heard.timeToSoundMs)
        assertEquals(1_250L, RingLogCodec.lastFiredAt(log, 1))
        // Sixty copies with firedAtMs from 2_001 to 2_060 each add an entry. The log is expected
        // to stop at MAX_ENTRIES with the newest, 2_060, last.
        val many = (1..60).fold(log) { l, i -> RingLogCodec.upsert(l, first.copy(firedAtMs = 2_000L + i)) }
        assertEquals(RingLogCodec.MAX_ENTRIES, many.size)
        assertEquals(2_060L, many.last().firedAtMs)
    }

    @Test
    fun theLogShowsALateRingWithItsTimeToSound() {
        // minutesFromNow = -2 puts the ring two minutes in the past, so firing it now logs a late
        // ring. The broadcast is sent by hand for that reason.
        val (id, at) = saveDaily(Alarm(label = "Gym", trigger = AlarmTrigger.Fixed(emptyMap())), minutesFromNow = -2)
        app.sendBroadcast(fireIntent(id, at))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        service = startService()
        // The ring is dismissed through the service so it has ended before the log is opened.
        AlarmService.requestDismiss(app)
        service!!.deliverNext()
        waitFor { AlarmService.state.value == null }
        openReliability()
        compose.onNodeWithText("Gym", substring = true).performScrollTo()
        // Only fixed fragments of the entry are matched, because the seconds depend on how long
        // the test ran.
        compose.onNodeWithText(" s late · sound after ", substring = true).assertExists()
        compose.onNodeWithText(" s telefoon", substring = true).assertExists()
    }

    @Test
    fun theTestAlarmButtonRingsAtOnce() {
        openReliability()
        val before = System.currentTimeMillis()
        compose.onNodeWithText("Test alarm now").performScrollTo().performClick()
        service = startService()
        val ring = AlarmService.state.value!!
        // The test alarm has id -1 and uses the button's text as its label.
        assertEquals(-1L to "Test alarm now", ring.alarmId to ring.occurrence.label)
        assertTrue(ring.occurrence.instant.toEpochMilliseconds() >= before)
        // It plays at full player volume at once, unlike a planned alarm, which RingingTest shows
        // starting at VolumeCurve.DEFAULT_FLOOR.
        assertEquals(1f, playing().single().leftVolume)
    }
}
