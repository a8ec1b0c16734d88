package sh.wickedly.wakever.calendar

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import sh.wickedly.wakever.container
import sh.wickedly.wakever.ui.MainActivity
import sh.wickedly.wakever.ui.parseFeedLink

/** The wakever://add-feed link a website offers. */
@RunWith(AndroidJUnit4::class)
class AddFeedLinkTest {
    /**
     * createEmptyComposeRule launches no activity of its own, so the test starts MainActivity
     * itself through ActivityScenario with the link intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * setClass makes the intent explicit, so it goes straight to MainActivity with the link as its
     * data. The query is appended as given, so callers must encode each value themselves.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("wakever://add-feed?$query"))
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test
    fun linkAsksThenAddsTheFeedWhichSyncs() {
        // Uri.encode keeps the url's colon and slashes inside the url parameter. The test expects
        // the http scheme alone to make parseFeedLink return null.
        assertNull(parseFeedLink(link("name=Team&url=" + Uri.encode("http://example.com/team.ics"))))
        assertNull(parseFeedLink(link("name=Team")))
        // Nothing serves https here: the feed's first sync ends in its error.
        val url = "https://127.0.0.1:1/team.ics"
        ActivityScenario.launch<MainActivity>(link("name=Team&url=" + Uri.encode(url))).use {
            compose.onNodeWithText("Add the calendar feed “Team”?", substring = true).assertExists()
            compose.onNodeWithText(url, substring = true).assertExists()
            compose.onNodeWithText("Add").performClick()
            val repository = ApplicationProvider.getApplicationContext<Context>().container.repository
            // Each pass idles Robolectric's main looper so queued work runs, then reads the feeds.
            // Waiting for lastError, not just the feed, proves the first sync ran.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                runBlocking { repository.currentFeeds() }.any { it.name == "Team" && it.ref == url && it.lastError != null }
            }
            // A recreated activity (a rotation) does not ask for the handled link again.
            it.recreate()
            compose.onNodeWithText("Add the calendar feed “Team”?", substring = true).assertDoesNotExist()
        }
    }
}
