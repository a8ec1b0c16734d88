/*
 * Tests the lights integration against python3 processes started from stubs/: a hub listing lamp1
 * as "Bedroom" and plug1 as "Speaker" that reports device state at /state, and a webhook receiver.
 * Each test pairs, saves an alarm and uses planned to find the PendingIntent the scheduler set in
 * the shadow AlarmManager. It then sends that intent and polls the hub's state through waitFor,
 * which tolerates exceptions. Every started process is recorded in stubs and destroyed after the
 * test.
 */
package sh.wickedly.wakever.lights

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.wickedly.wakever.alarm.AlarmReceiver
import sh.wickedly.wakever.alarm.AlarmService
import sh.wickedly.wakever.alarm.prepare.PrepKind
import sh.wickedly.wakever.alarm.stopApp
import sh.wickedly.wakever.container
import sh.wickedly.wakever.integrations.lights.httpCall
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmExtras
import sh.wickedly.wakever.model.AlarmOutput
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.LightPlan
import sh.wickedly.wakever.sync.CloudVault
import sh.wickedly.wakever.ui.MainActivity

/** The lights settings, and the plugs and lights the planned alarm broadcasts switch at the stub hub. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LightsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val container get() = compose.activity.container
    private val stubs = mutableListOf<Process>()
    private val hub by lazy { stub("dirigera_hub.py", "--light", "lamp1=Bedroom", "--plug", "plug1=Speaker") }

    @After
    fun stopStubs() {
        stubs.forEach { it.destroy() }
        stopApp()
    }

    @Test
    fun pairingWithTheHubListsItsLightsAndPlugs() {
        openLights()
        compose.onNodeWithText("Hub address").performTextInput(hub)
        compose.onNodeWithText("Pair").performClick()
        waitFor { shown("Press the action button") }
        // Pairing waits for the hub's action button. POSTing /press to the hub completes it, after
        // which the screen shows the link and the hub's devices.
        call("POST", "/press")
        waitFor { listOf("Hub linked", "Bedroom", "Speaker").all { shown(it) } }
    }

    @Test
    fun aLightPlanTurnsTheLightOnAtItsLeadAndFullAtFire() {
        val id = alarm(AlarmExtras(light = LightPlan(listOf("dirigera:lamp1"), leadMinutes = 30, warm = true)))
        // Destructures the Triple: the PendingIntent, the time the AlarmManager fires it, and the
        // alarm time carried in the "at" extra.
        val (prepare, triggerAt, at) = planned(AlarmReceiver.ACTION_PREPARE, id, PrepKind.LIGHT)
        // With a 30-minute lead, the prepare broadcast fires 1,800,000 ms before the alarm time;
        // for example, an alarm at 07:00 is prepared at 06:30.
        assertEquals(at - 30 * 60_000, triggerAt)
        prepare.send()
        // At the lead time the lamp is expected on, at brightness 1 and warm; the fire step below
        // brings it to 100.
        waitFor { device("lamp1").let { it["on"] == "true" && it["brightness"] == "1" && it["warm"] == "true" } }
        planned(AlarmReceiver.ACTION_FIRE, id).first.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started services without running them, so the test takes started
        // intents until it finds AlarmService's, then creates and starts that service itself. If
        // none is found, generateSequence ends at null and first throws.
        val started = generateSequence { shadowOf(compose.activity.application).nextStartedService }
            .first { it.component?.className == AlarmService::class.java.name }
        Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1)
        waitFor { device("lamp1")["brightness"] == "100" }
    }

    @Test
    fun theSpeakerPlugTurnsOnAtItsLeadMinutes() {
        val speaker = AlarmOutput.Bluetooth("00:11:22:33:44:55", "Speaker", plug = "dirigera:plug1", plugLeadMinutes = 5)
        val (prepare, triggerAt, at) = planned(AlarmReceiver.ACTION_PREPARE, alarm(AlarmExtras(output = speaker)), PrepKind.PLUG)
        // A 5-minute plug lead puts the prepare trigger 300,000 ms before the alarm time.
        assertEquals(at - 5 * 60_000, triggerAt)
        prepare.send()
        waitFor { device("plug1")["on"] == "true" }
    }

    @Test
    fun skippingTheAlarmTurnsItsSunriseOff() {
        val id = alarm(AlarmExtras(light = LightPlan(listOf("dirigera:lamp1"))))
        planned(AlarmReceiver.ACTION_PREPARE, id, PrepKind.LIGHT).first.send()
        waitFor { device("lamp1")["on"] == "true" }
        // After the light is on, sending the skip intent for this alarm is expected to switch the
        // lamp off.
        AlarmReceiver.skipIntent(compose.activity, id).send()
        waitFor { device("lamp1")["on"] == "false" }
    }

    @Test
    fun theWebhookTestReachesTheReceiverWithTheSecret() {
        val receiver = stub("webhook_receiver.py")
        openLights()
        compose.onNodeWithText("URL").performScrollTo().performTextInput("http://$receiver/lights")
        compose.onNodeWithText("Secret").performScrollTo().performTextInput("s3cret")
        compose.onNodeWithText("Light names", substring = true).performScrollTo().performTextInput("Hall")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Test").performScrollTo().performClick()
        waitFor { shown("OK") && shown("Hall") }
        // A GET on the receiver's root returns a JSON array of the posts it received. Exactly one
        // is expected, and its secret must be the one typed.
        val post = Json.parseToJsonElement(runBlocking { httpCall("GET", "http://$receiver/") }).jsonArray.single().jsonObject
        assertEquals("s3cret", post["secret"]?.jsonPrimitive?.content)
    }

    @Test
    fun anUnlockedVaultKeepsTheHubTokenInsteadOfThePreferences() {
        runBlocking {
            val vault = container.lights.vault as CloudVault
            // Gives the vault a 32-byte key before pairing, so the hub token is written with the
            // vault unlocked.
            vault.setKey(ByteArray(32) { it.toByte() })
            call("POST", "/press")
            // check throws if pairHub reports failure.
            check(container.lights.pairHub(hub))
            // The token must be absent from the device-protected "lights" preferences and present
            // in the vault's "dirigera" entry. The light list that follows shows the paired hub
            // can still be read.
            val prefs = compose.activity.createDeviceProtectedStorageContext().getSharedPreferences("lights", 0)
            assertNull(prefs.getString("dirigera_token", null))
            check("token" in vault.read("dirigera").orEmpty())
            assertEquals(listOf("dirigera:lamp1" to "Bedroom"), container.lights.lights())
        }
    }

    private fun openLights() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Integrations").performScrollTo().performClick()
        compose.onNodeWithText("Lights").performScrollTo().performClick()
    }

    /** Pairs with the stub hub and saves a one-off alarm 40 minutes from now with [extras]. */
    private fun alarm(extras: AlarmExtras): Long = runBlocking {
        // The press is sent before pairHub, so pairing does not have to wait for it.
        call("POST", "/press")
        check(container.lights.pairHub(hub))
        // 40 minutes ahead puts both the 30-minute light lead and the 5-minute plug lead after
        // now. Seconds are dropped, so 10:12:30 plus 40 minutes becomes a Once trigger at 10:52.
        val time = (Clock.System.now() + 40.minutes).toLocalDateTime(TimeZone.currentSystemDefault()).time
        container.repository.saveAlarm(Alarm(trigger = AlarmTrigger.Once(LocalTime(time.hour, time.minute)), extras = extras))
    }

    /** The broadcast the scheduler planned for [id] with [action] (and [kind]), its trigger and "at" times. */
    private fun planned(action: String, id: Long, kind: PrepKind? = null) =
        shadowOf(compose.activity.getSystemService(AlarmManager::class.java)).let { alarms ->
            lateinit var found: Triple<PendingIntent, Long, Long>
            waitFor {
                // The scheduled list is copied before scanning. An alarm matches on its saved
                // intent's action, its "alarmId" extra, and, when kind is given, the "kind" extra
                // equal to the kind's name.
                alarms.scheduledAlarms.toList().firstNotNullOfOrNull { a ->
                    val intent = shadowOf(a.operation).savedIntent
                    // A missing "at" extra is read as 0.
                    Triple(a.operation!!, a.triggerAtTime, intent.getLongExtra("at", 0)).takeIf {
                        intent.action == action && intent.getLongExtra("alarmId", -1) == id &&
                            (kind == null || intent.getStringExtra("kind") == kind.name)
                    }
                }?.also { found = it } != null
            }
            // found is assigned by the time waitFor returns, because waitUntil throws on timeout
            // instead of returning.
            found
        }

    /**
     * Every field of the device is turned into its string content, so "on" compares as "true" and
     * "brightness" as "1" or "100".
     */
    private fun device(id: String): Map<String, String> =
        Json.parseToJsonElement(call("GET", "/state")).jsonArray.map { it.jsonObject }
            .first { it["id"]?.jsonPrimitive?.content == id }.mapValues { it.value.jsonPrimitive.content }

    /**
     * A POST sends "{}" as its body; a GET sends null.
     */
    private fun call(method: String, path: String) = runBlocking { httpCall(method, "http://$hub$path", "{}".takeIf { method == "POST" }) }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 20 seconds. runCatching counts an exception, such as an unreachable server or a
     * device not yet listed, as a false check.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runCatching(what).getOrDefault(false)
    }

    /** Starts a stand-in from stubs/ on a free port; its host:port once it listens. */
    private fun stub(script: String, vararg args: String): String {
        val port = ServerSocket(0).use { it.localPort }
        // The script is looked for under the working directory first, then one level up.
        val file = File("stubs/$script").takeIf { it.exists() } ?: File("../stubs/$script")
        stubs += ProcessBuilder(listOf("python3", file.path, "--port", "$port") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Tries to connect up to 100 times, 50 ms apart, which is about 5 seconds. It returns
        // host:port on the first success, and if every try fails, error throws.
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return "127.0.0.1:$port"; Thread.sleep(50) }
        error("$script does not start")
    }
}
