package sh.wickedly.wakever.spotify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.ui.MainActivity
import sh.wickedly.wakever.ui.screens.SpotifyTab
import sh.wickedly.wakever.ui.theme.WakeverTheme

/** Spotify against the local accounts/Web API stand-in: the sound picker's tab and the alarm's players. */
@RunWith(AndroidJUnit4::class)
class SpotifyTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val spotify get() = compose.activity.container.spotify
    private val port = ServerSocket(0).use { it.localPort }
    private val stub = ProcessBuilder("python3", "../stubs/spotify.py", "--port", "$port")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
    private var picked: AlarmSound by mutableStateOf(AlarmSound.Default)
    private val mix = AlarmSound.Spotify("spotify:playlist:37wakeUpMix", "Wake-up mix", shuffle = true)

    @Before
    fun pointAtStandIn() {
        val base = "http://127.0.0.1:$port"
        compose.activity.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
            .putString("spotify_accounts", base).putString("spotify_api", "$base/v1").commit()
        await { runCatching { Socket("127.0.0.1", port).close() }.getOrNull() }
        compose.activity.setContent { WakeverTheme { SpotifyTab(picked) { picked = it } } }
    }

    private val audios = mutableListOf<AlarmAudioController>()

    @After
    fun stop() {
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
        compose.onNodeWithText("Paste a Spotify link").performTextInput("https://open.spotify.com/playlist/37wakeUpMix?si=x")
        compose.onNodeWithText("Use link").performClick()
        await { picked as? AlarmSound.Spotify }
        compose.onNodeWithText("Playlist · Wake-up mix").assertExists()
        compose.onNode(isToggleable()).performClick()
        assertEquals(mix, picked)
    }

    @Test
    fun alarmPlaysThePlaylistOnThePhoneAtTheRampedVolume() {
        link()
        val audio = ring(AlarmOutput.Phone, rampSeconds = 4)
        val p = player()
        assertEquals("This phone", p.getJSONObject("device").getString("name"))
        assertEquals(mix.uri, p.getJSONObject("context").getString("uri"))
        assertTrue(p.getBoolean("is_playing") && p.getBoolean("shuffle_state") && volume() < 80)
        // The ramp ends at the Spotify level, 80 %.
        await { volume().takeIf { it == 80 } }
        assertEquals("spotify", audio.stats().activeName)
    }

    @Test
    fun spotifyConnectOutputPlaysOnThatDevice() {
        link()
        val audio = ring(AlarmOutput.SpotifyConnect("speaker-1", "Kitchen speaker"), rampSeconds = 0)
        assertEquals("speaker-1", player().getJSONObject("device").getString("id"))
        assertEquals("Kitchen speaker", audio.stats().activeName)
    }

    @Test
    fun unlinkingAsksFirstAndClearsTheCredentials() {
        link()
        compose.onNodeWithText("Unlink").performClick()
        compose.onNodeWithText("Unlink your Spotify account from this app?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(spotify.linked.value)
        compose.onNodeWithText("Unlink").performClick()
        compose.onNode(hasText("Unlink") and hasAnyAncestor(isDialog())).performClick()
        assertNull(spotify.credentialsJson())
        compose.onNodeWithText("Spotify not linked").assertExists()
    }

    @Test
    fun castOutputWithNoDeviceFallsBackToThePhone() {
        val audio = controller()
        audio.start(AlarmSound.Default, AlarmOutput.Cast("cast-1", "Living room"), rampSeconds = 0)
        // Cast gets the controller's 20 s to turn audible before the alarm sound takes over.
        assertEquals("wekgeluid", await(30_000) { audio.stats().activeName })
    }

    @Test
    fun foreignRedirectLinksNothingAndARunOutTokenIsRenewed() {
        signIn()
        redirect(Uri.parse("wakever://spotify-callback?code=x&state=forged"))
        assertEquals("Linking Spotify failed", await { ShadowToast.getTextOfLatestToast() })
        assertFalse(spotify.linked.value)
        link()
        spotify.restoreCredentials(JSONObject(spotify.credentialsJson()!!).put("accessToken", "stale").put("expiresAtMs", 0).toString())
        assertEquals("Wake-up mix", runBlocking { spotify.name(mix.uri) })
    }

    /** Starts the alarm audio with [mix] on [output] as AlarmService does; waits until audible. */
    private fun ring(output: AlarmOutput, rampSeconds: Int): AlarmAudioController {
        val audio = controller()
        audio.start(mix, output, rampSeconds)
        await { audio.stats().audibleAtMs }
        return audio
    }

    private fun controller() =
        AlarmAudioController(compose.activity, CoroutineScope(Dispatchers.Default), compose.activity.container.remoteAudio).also { audios += it }

    private fun player() = JSONObject(runBlocking { spotify.api("GET", "/me/player") }!!)

    private fun volume() = player().getJSONObject("device").getInt("volume_percent")

    /** Taps "Link Spotify", then signs in at the stand-in as the browser; its redirect. */
    private fun signIn(): Uri {
        compose.onNodeWithText("Link Spotify").performClick()
        val page = URL(shadowOf(compose.activity).nextStartedActivity.dataString).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        return Uri.parse(page.getHeaderField("Location"))
    }

    /** Hands [uri] to the activity that registered it, as the system does. */
    @Suppress("UNCHECKED_CAST")
    private fun redirect(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val target = compose.activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup()
    }

    private fun link() {
        redirect(signIn())
        await { spotify.linked.value.takeIf { it } }
    }

    private fun <T : Any> await(ms: Long = 10_000, read: suspend () -> T?): T {
        var result: T? = null
        compose.waitUntil(ms) {
            shadowOf(Looper.getMainLooper()).idle()
            result = runBlocking { read() }
            result != null
        }
        return result!!
    }
}
