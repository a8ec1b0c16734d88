/*
 * Tests the Spotify integration end to end under Robolectric, against a local Python stub that
 * serves both the accounts endpoints and the Web API. Before each test, the activity's endpoint
 * preferences are pointed at the stub and the UI is walked from the alarm list into the sound
 * picker. Linking combines signIn, which follows the authorization URL the app launched and reads
 * the stub's redirect by hand, with redirect, which hands that callback URI to the activity that
 * resolves it. Playback tests start AlarmAudioController instances, collected in audios so stop()
 * can halt them, and read the player state back through spotify.api. Every wait goes through
 * await, which idles the main looper between polls.
 */
package sh.wickedly.wakever.spotify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DayOfWeek.MONDAY
import kotlinx.datetime.LocalTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sh.wickedly.wakever.alarm.audio.AlarmAudioController
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.ui.MainActivity

/**
 * Spotify against the local accounts/Web API stand-in: the tab in the alarm editor's sound picker
 * (reached as a user does) and the alarm's players.
 */
@RunWith(AndroidJUnit4::class)
class SpotifyTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the container is read from the launched activity at use time, not while the
     * test instance is being constructed.
     */
    private val spotify get() = compose.activity.container.spotify
    private val repository get() = compose.activity.container.repository
    /**
     * Port 0 lets the system pick a free port; the socket is closed right away so the stub can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Started as a field initializer, so each test instance gets its own stub process, which
     * stop() destroys; stderr is merged into the discarded stdout.
     */
    private val stub = ProcessBuilder("python3", "../stubs/spotify.py", "--port", "$port")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
    /**
     * The sound the picker test must end up with and the one ring plays; shuffle is true, which is
     * why the phone test checks shuffle_state.
     */
    private val mix = AlarmSound.Spotify("spotify:playlist:37wakeUpMix", "Wake-up mix", shuffle = true)

    @Before
    fun pointAtStandIn() {
        // The accounts endpoint uses the bare base URL, while the Web API sits under /v1 on the
        // same server.
        val base = "http://127.0.0.1:$port"
        // commit() writes synchronously, so the endpoints are in place before any Spotify call
        // below.
        compose.activity.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
            .putString("spotify_accounts", base).putString("spotify_api", "$base/v1").commit()
        // The stub may not be listening yet: a refused connection becomes null through
        // runCatching, so await retries for up to 10 s.
        await { runCatching { Socket("127.0.0.1", port).close() }.getOrNull() }
        // One alarm, labeled Wake with a Monday 07:00 fixed trigger, gives the list something to
        // open.
        runBlocking { repository.saveAlarm(Alarm(label = "Wake", trigger = AlarmTrigger.Fixed(mapOf(MONDAY to LocalTime(7, 0))))) }
        // Leaves every test on the sound picker: the Alarms tab, the Wake alarm, its "Sound and
        // snooze" screen, then "Sound".
        tap("Alarms"); tap("Wake"); tap("Sound and snooze"); tap("Sound")
    }

    /**
     * controller() adds every controller it creates here, so playback is stopped even when an
     * assertion fails.
     */
    private val audios = mutableListOf<AlarmAudioController>()

    @After
    fun stop() {
        // Stops each controller made during the test before this test's stub process is killed.
        runBlocking { audios.forEach { it.stop() } }
        stub.destroy()
    }

    @Test
    fun linkingThroughTheSignInShowsLinked() {
        compose.onNodeWithText("Spotify not linked").assertExists()
        link()
        compose.onNodeWithText("Spotify linked").assertExists()
    }

    @Test
    fun pastedPlaylistLinkBecomesTheSoundWithItsNameAndShuffle() {
        link()
        // The share link carries a query string; the expected sound uses the URI
        // spotify:playlist:37wakeUpMix, so the id must be taken from the path and the query
        // dropped.
        compose.onNodeWithText("Paste a Spotify link").performTextInput("https://open.spotify.com/playlist/37wakeUpMix?si=x")
        compose.onNodeWithText("Use link").performClick()
        // The label shows only once the playlist name has come back from the stub, so this waits
        // for exactly one such node.
        await { compose.onAllNodesWithText("Playlist · Wake-up mix").fetchSemanticsNodes().singleOrNull() }
        // onNode needs exactly one toggleable node on screen; clicking it sets the shuffle that
        // mix expects.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The two Done taps back out of the picker screens, and Save stores the edited alarm.
        tap("Done"); tap("Done"); tap("Save")
        // The save can land after Save returns, so this polls until the decoded sound is no longer
        // Default, then compares the whole value: URI, name and shuffle.
        assertEquals(mix, await { repository.currentSnapshot().alarms.single().let { AlarmSound.decode(it.sound) }.takeIf { it != AlarmSound.Default } })
    }

    @Test
    fun alarmPlaysThePlaylistOnThePhoneAtTheRampedVolume() {
        link()
        // A 4 s ramp leaves time to observe a volume below the end level on first reaching
        // audible.
        val audio = ring(AlarmOutput.Phone, rampSeconds = 4)
        val playback = player()
        assertEquals("This phone", playback.getJSONObject("device").getString("name"))
        assertEquals(mix.uri, playback.getJSONObject("context").getString("uri"))
        // ring returns at the first audible moment, while the ramp is still under way, so the
        // volume must still be below 80.
        assertTrue(playback.getBoolean("is_playing") && playback.getBoolean("shuffle_state") && volume() < 80)
        // The ramp ends at the Spotify level, 80 %.
        await { volume().takeIf { it == 80 } }
        // On the phone output the controller reports "spotify" as its active source.
        assertEquals("spotify", audio.stats().activeName)
    }

    @Test
    fun spotifyConnectOutputPlaysOnThatDevice() {
        link()
        // No ramp, so the Connect device plays at once.
        val audio = ring(AlarmOutput.SpotifyConnect("speaker-1", "Kitchen speaker"), rampSeconds = 0)
        assertEquals("speaker-1", player().getJSONObject("device").getString("id"))
        // With a Connect output, the active name is the device name passed in the output.
        assertEquals("Kitchen speaker", audio.stats().activeName)
    }

    @Test
    fun unlinkingAsksFirstAndClearsTheCredentials() {
        link()
        // The first Unlink only opens the confirmation; Cancel must leave the account linked.
        compose.onNodeWithText("Unlink").performClick()
        compose.onNodeWithText("Unlink your Spotify account from this app?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(spotify.linked.value)
        compose.onNodeWithText("Unlink").performClick()
        // The picker's sheet is a dialog too: the confirming Unlink stands beside the question.
        compose.onNode(hasText("Unlink") and hasAnySibling(hasText("Unlink your Spotify account from this app?"))).performClick()
        // Confirming removes the stored credentials entirely, not just the linked flag.
        assertNull(spotify.credentialsJson())
        compose.onNodeWithText("Spotify not linked").assertExists()
    }

    @Test
    fun castOutputWithNoDeviceFallsBackToThePhone() {
        val audio = controller()
        // Nothing is linked, and no Cast device answers, so the Cast attempt must give way to the
        // default sound.
        audio.start(AlarmSound.Default, AlarmOutput.Cast("cast-1", "Living room"), rampSeconds = 0)
        // Cast gets the controller's 20 s to turn audible before the alarm sound takes over.
        assertEquals("wekgeluid", await(30_000) { audio.stats().activeName })
    }

    @Test
    fun foreignRedirectLinksNothingAndARunOutTokenIsRenewed() {
        // The real redirect from signIn is discarded; only the app's pending sign-in state matters
        // here.
        signIn()
        // A state value the app never issued must be refused and reported with a toast.
        redirect(Uri.parse("wakever://spotify-callback?code=x&state=forged"))
        assertEquals("Linking Spotify failed", await { ShadowToast.getTextOfLatestToast() })
        assertFalse(spotify.linked.value)
        link()
        // Replaces the access token with "stale" and sets its expiry to 0, so name() can only
        // succeed if the client renews the token with the refresh token first.
        spotify.restoreCredentials(JSONObject(spotify.credentialsJson()!!).put("accessToken", "stale").put("expiresAtMs", 0).toString())
        assertEquals("Wake-up mix", runBlocking { spotify.name(mix.uri) })
    }

    /** Starts the alarm audio with [mix] on [output] as AlarmService does; waits until audible. */
    private fun ring(output: AlarmOutput, rampSeconds: Int): AlarmAudioController {
        // Built through controller(), so stop() stops it after the test.
        val audio = controller()
        audio.start(mix, output, rampSeconds)
        // audibleAtMs stays null until sound is audible, so await holds until then.
        await { audio.stats().audibleAtMs }
        return audio
    }

    /**
     * Plays on Dispatchers.Default with the container's remoteAudio, as the service would.
     */
    private fun controller() =
        AlarmAudioController(compose.activity, CoroutineScope(Dispatchers.Default), compose.activity.container.remoteAudio).also { audios += it }

    /**
     * Reads the stub's current player state; the !! fails the test if the API call returned null.
     */
    private fun player() = JSONObject(runBlocking { spotify.api("GET", "/me/player") }!!)

    private fun volume() = player().getJSONObject("device").getInt("volume_percent")

    /** Taps "Link Spotify", then signs in at the stand-in as the browser; its redirect. */
    private fun signIn(): Uri {
        // The app launches an intent whose data is the authorization URL.
        compose.onNodeWithText("Link Spotify").performClick()
        val page = URL(shadowOf(compose.activity).nextStartedActivity.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which carries the app's callback URI
        // with its code and state, can be read.
        page.instanceFollowRedirects = false
        return Uri.parse(page.getHeaderField("Location"))
    }

    /** Hands [uri] to the activity that registered it, as the system does. */
    @Suppress("UNCHECKED_CAST")
    private fun redirect(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Asks the package manager which activity claims this URI, as the system would when a
        // browser opens it.
        val target = compose.activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        // setup() takes that activity through create, start and resume with the intent, which is
        // where the callback is handled.
        Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup()
    }

    private fun link() {
        redirect(signIn())
        // takeIf turns false into null, so await keeps polling until linking completes.
        await { spotify.linked.value.takeIf { it } }
    }

    /** Taps the first node showing [text] (a tab's label also names its screen's title). */
    private fun tap(text: String) {
        // Several nodes can share a text, such as a tab label and its screen title, so this waits
        // for at least one and clicks the first.
        await { compose.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull() }
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Returns the first non-null value that read produces; waitUntil throws if none appears within
     * ms.
     */
    private fun <T : Any> await(ms: Long = 10_000, read: suspend () -> T?): T {
        var result: T? = null
        compose.waitUntil(ms) {
            // Runs work posted to the main looper, since Robolectric does not advance it while the
            // test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            result = runBlocking { read() }
            result != null
        }
        // Non-null is guaranteed here, because waitUntil only returns after the condition saw a
        // non-null result.
        return result!!
    }
}
