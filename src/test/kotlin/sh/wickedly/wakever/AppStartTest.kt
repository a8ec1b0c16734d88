/*
 * Robolectric UI tests that start MainActivity through the compose rule on a 360 by 640 dp screen.
 * One test checks the tab bar, saves a PNG of the first screen and walks into Reliability and
 * Cloud sync under Settings. The other checks that first-run defaults are created once and not
 * again when the activity is recreated.
 */
package sh.wickedly.wakever

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sh.wickedly.wakever.ui.MainActivity
import java.io.File

/** The app as a user starts it: WakeverApp, then MainActivity with its nav host. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity on each use, so it still resolves after the scenario recreates the
     * activity.
     */
    private val repository get() = compose.activity.container.repository

    @Test
    fun startShowsTheTabsAndSettingsLeadsToReliabilityAndCloud() {
        for (tab in listOf("Schedule", "Alarms", "Settings")) {
            // onAllNodesWithText tolerates a tab text that appears more than once, where
            // onNodeWithText would fail. The check needs only one match.
            compose.onAllNodesWithText(tab).fetchSemanticsNodes().let { check(it.isNotEmpty()) { "no tab $tab" } }
        }
        val png = screenshot("start.png")
        println("Start screen: ${png.absolutePath}")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("App").performClick()
        compose.onNodeWithText("Reliability").performClick()
        compose.waitForIdle()
        // Two back presses return from Reliability through App to Settings, where Integrations is
        // listed.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Integrations").performClick()
        compose.onNodeWithText("Cloud sync").performClick()
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun defaultsAreSeededOnceAcrossStarts() {
        waitForDefaults()
        // Recreating the activity runs the startup path a second time against the same stored
        // data.
        compose.activityRule.scenario.recreate()
        // The second start's ensureDefaults runs in the background: give it time to add anything.
        Thread.sleep(1_000)
        compose.waitForIdle()
        val snapshot = runBlocking { repository.currentSnapshot() }
        // The lists are matched exactly, so a second seeding would show up as duplicate names,
        // such as two Early entries. Groups are sorted before comparing.
        assertEquals(listOf("Early", "Late", "Night", "Off"), snapshot.shiftTypes.values.map { it.name })
        assertEquals(listOf("Private", "Work"), snapshot.groups.values.map { it.name }.sorted())
        assertEquals(listOf("My schedule"), snapshot.schedules.values.map { it.name })
        // The one schedule must also be the primary schedule in settings.
        assertEquals(snapshot.schedules.keys.single(), snapshot.settings.primaryScheduleId)
    }

    private fun waitForDefaults() = compose.waitUntil(10_000) {
        // The main looper is paused under Robolectric, so each poll drains it before reading the
        // repository.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { repository.currentSnapshot().schedules.isNotEmpty() }
    }

    private fun screenshot(name: String): File {
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        // Sized to the decor view as laid out after the waitForIdle above.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The wakever.screenshot.dir system property overrides target/screenshots, and the
        // directory is created if missing.
        val dir = File(System.getProperty("wakever.screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
