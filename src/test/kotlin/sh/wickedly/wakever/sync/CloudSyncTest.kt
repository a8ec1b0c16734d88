/*
 * Tests cloud sync as seen by two installs of one user, both inside one Robolectric process,
 * against Python stubs of an OpenID issuer and a sync server. The StandIns rule starts both stubs
 * for each test, writes their URLs into install A's endpoint preferences, and registers a browser
 * so AppAuth can start; install B is created lazily by the rule over SecondInstall's separate
 * files, database and preferences. Install A signs in through its own screens, with the AppAuth
 * activities driven by browse; B signs in directly through signIn. The top-level helpers sync,
 * relabel and await are shared with SyncRulesTest, and await runs its block on Dispatchers.IO
 * while pumping the main looper until the block finishes.
 */
package sh.wickedly.wakever.sync

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.wickedly.wakever.AppContainer
import sh.wickedly.wakever.WakeverApp
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.ShiftMode
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.CycleSource
import sh.wickedly.wakever.ui.MainActivity

/**
 * Cloud sync as two installs of one user see it. Install A is the app as started (MainActivity,
 * its container); install B is a second [AppContainer] over its own files, database and
 * preferences in the same process ([SecondInstall]). Both talk to the stand-ins in stubs/.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp") // wider than 320dp, a text field in a dialog never idles (Robolectric #8460)
class CloudSyncTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Install A is the container of the running application, the one MainActivity shows.
     */
    private val a get() = ApplicationProvider.getApplicationContext<WakeverApp>().container
    /**
     * Install B is only created when a test first reads it.
     */
    private val b get() = standIns.b

    @Test
    fun twoInstallsSignInAndOneReceivesTheOthersAlarmScheduleRhythmAndShiftType() {
        signInA()
        compose.onNodeWithText("Signed in as alice").assertExists()
        signIn(b)
        val repo = a.repository
        // Repository calls are suspend functions, so they run through await, off the main thread.
        await {
            val day = repo.saveShiftType(ShiftType(name = "Day", colorArgb = 0xFF2196F3, dayKind = DayKind.WORK,
                shiftStart = LocalTime(7, 0), shiftEnd = LocalTime(15, 0)))
            val rota = repo.createSchedule("Rota")
            // The rotation repeats two Day shifts followed by a null day; this checks that the
            // pattern, including the null, survives sync.
            repo.saveCycle(rota, CycleSource(0, LocalDate(2026, 1, 5), listOf(day, day, null)))
            // The trigger points at the schedule and shift type by id, so B can only match it if
            // those references arrive intact.
            repo.saveAlarm(Alarm(label = "Early", trigger = AlarmTrigger.Shift(rota, setOf(day), ShiftMode.BeforeStart(90))))
        }
        // Each sync replaces lastReport with a new object, so an identity change (!==) shows that
        // the sync started from the button has finished.
        val before = a.cloudSync.status.value.lastReport
        compose.onNodeWithText("Sync now").performClick()
        waitFor { a.cloudSync.status.value.lastReport !== before }
        sync(b)
        val got = await { b.repository.currentSnapshot() }
        val day = got.shiftTypes.values.single { it.name == "Day" }
        val rota = got.schedules.values.single { it.name == "Rota" }
        assertEquals(LocalTime(7, 0), day.shiftStart)
        // The assertions use B's own ids from its snapshot, so they hold only if the references
        // resolve on B.
        assertEquals(listOf(day.id, day.id, null), rota.sources.single().pattern)
        assertEquals(AlarmTrigger.Shift(rota.id, setOf(day.id), ShiftMode.BeforeStart(90)),
            got.alarms.single { it.label == "Early" }.trigger)
    }

    @Test
    fun bothChangeOneAlarmAndTheConflictCardSettlesItEitherWay() {
        signInA()
        signIn(b)
        await { a.repository.saveAlarm(Alarm(label = "Wake", trigger = AlarmTrigger.Once(LocalTime(6, 0)))) }
        sync(a)
        sync(b)
        // Two rounds settle the same alarm: the first keeps A's label, the second keeps the
        // server's label.
        for ((keep, mine, theirs) in listOf(Triple("Keep this device", "A1", "B1"), Triple("Keep server", "A2", "B2"))) {
            // In round one this is "Wake"; in round two it is "A1", the label kept in round one.
            val before = labelOn(a)
            // B changes the alarm and pushes first, so A's later change is based on a revision the
            // server has already moved past.
            relabel(b, before, theirs)
            sync(b)
            relabel(a, before, mine)
            sync(a)
            // A's sync raises a conflict, and its card names the server's side, which is B's
            // label.
            waitFor { compose.onAllNodesWithText("Alarm: $theirs").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(keep).performScrollTo().performClick()
            waitFor { a.cloudSync.status.value.conflicts.isEmpty() }
            sync(a)
            sync(b)
            // Round one should end with "A1" on both installs, round two with "B2".
            val kept = if (keep == "Keep server") theirs else mine
            assertEquals(listOf(kept, kept), listOf(labelOn(a), labelOn(b)))
        }
    }

    @Test
    fun anAlarmDeletedOnOneInstallIsDeletedOnTheOther() {
        signInA()
        signIn(b)
        // saveAlarm's return value is used as the id for the later delete.
        val id = await { a.repository.saveAlarm(Alarm(label = "Gone", trigger = AlarmTrigger.Once(LocalTime(6, 0)))) }
        sync(a)
        sync(b)
        assertEquals("Gone", labelOn(b))
        await { a.repository.deleteAlarm(id) }
        sync(a)
        sync(b)
        // B must drop the alarm once it pulls the deletion, leaving no alarms at all.
        assertTrue(await { b.repository.currentSnapshot().alarms.isEmpty() })
    }

    @Test
    fun thePassphraseSetOnOneUnlocksTheOtherWhichReceivesTheSealedCredentials() {
        signInA()
        signIn(b)
        // Gives A Spotify credentials, so there is something to seal once a passphrase is set.
        a.spotify.restoreCredentials("""{"accessToken":"at","refreshToken":"rt","expiresAtMs":1}""")
        compose.onNodeWithText("Set passphrase").performScrollTo().performClick()
        // "short" has 5 characters, below the 10 the dialog demands.
        compose.onNodeWithText("Passphrase").performTextInput("short")
        compose.onNodeWithText("Repeat passphrase").performTextInput("short")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Use at least 10 characters.").assertExists()
        // Replacement rather than input, because the fields still hold "short".
        compose.onNodeWithText("Passphrase").performTextReplacement(PASSPHRASE)
        compose.onNodeWithText("Repeat passphrase").performTextReplacement(PASSPHRASE)
        compose.onNodeWithText("OK").performClick()
        // The unlocked status line must appear and the dialog must have closed, which is seen as
        // no OK button being left.
        waitFor { compose.onAllNodesWithText("Unlocked on this device.").fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("OK").fetchSemanticsNodes().isEmpty() }
        sync(b)
        // B has pulled the sealed credentials but holds no key yet, so nothing has been applied.
        assertEquals(null, b.spotify.credentialsJson())
        // unlock returns KEY_WRONG for a wrong passphrase and null on success.
        assertEquals(CloudSync.KEY_WRONG, await { b.cloudSync.unlock("short") })
        assertEquals(CloudSync.KEY_WRONG, await { b.cloudSync.unlock("not the passphrase") })
        assertNull(await { b.cloudSync.unlock(PASSPHRASE) })
        assertEquals(a.spotify.credentialsJson(), b.spotify.credentialsJson())
        // Unlinked on A once its own push came back: the delete reaches B.
        sync(a)
        // Unlinking on A after a round trip should send a delete for the credentials that B then
        // applies.
        a.spotify.unlink()
        sync(a)
        sync(b)
        assertNull(b.spotify.credentialsJson())
    }

    @Test
    fun signingOutStopsTheBackgroundSync() {
        signInA()
        val work = WorkManager.getInstance(compose.activity)
        // Background sync work is looked up by a tag equal to the worker's class name.
        fun states() = work.getWorkInfosByTag(CloudSyncWorker::class.java.name).get().map { it.state }
        // Signing in must have queued at least one background sync that has not finished.
        assertTrue(states().any { !it.isFinished })
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // Every piece of work under the tag must end up cancelled, not merely finished.
        waitFor { states().all { it == WorkInfo.State.CANCELLED } }
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun aRefusedTokenShowsTheSignInAgainLine() {
        signInA()
        val token = await { a.cloudAuth.accessToken() }
        (URL(standIns.issuer.url + "/revoke").openConnection() as HttpURLConnection).run {
            // The token is sent as a form body in a POST, and the issuer must accept it with 200.
            doOutput = true
            outputStream.use { it.write("token=$token".toByteArray()) }
            assertEquals(200, responseCode)
        }
        compose.onNodeWithText("Sync now").performClick()
        // Waits for the refusal to surface as the re-sign-in message in the status.
        waitFor { compose.onAllNodesWithText("Your sign-in has expired. Sign in again to keep syncing.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sign in again").assertExists()
    }

    /** Install A signs in as a user does: Settings, Integrations, Cloud sync, Sign in, the browser, back. */
    private fun signInA() {
        // Navigates Settings, Integrations, Cloud sync, then Sign in, as a user would.
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Integrations").performClick()
        compose.onNodeWithText("Cloud sync").performClick()
        compose.onNodeWithText("Sign in").performClick()
        // Whatever else the screen started for a result (the notification permission) is passed by.
        val main = shadowOf(compose.activity)
        var login: Intent? = null
        waitFor {
            // Drains activities started for a result until AppAuth's activity appears;
            // generateSequence stops at the first null.
            login = generateSequence { main.nextStartedActivityForResult?.intent }
                .firstOrNull { it.component?.className == AuthorizationManagementActivity::class.java.name }
            login != null
        }
        // Feeds the browser round trip's result back to the screen's launcher as RESULT_OK.
        main.receiveResult(login, Activity.RESULT_OK, browse(login!!))
        // Signing in is followed by a first sync, which either records a sync time or an error;
        // that sync must not have failed.
        waitFor { a.cloudSync.status.value.let { it.lastSyncMillis != null || it.error != null } }
        assertNull(a.cloudSync.status.value.error)
    }

    /**
     * Polls condition for up to 20 s, idling the main looper before each check.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * single() requires exactly one alarm on that install.
     */
    private fun labelOn(c: AppContainer) = await { c.repository.currentSnapshot().alarms.single().label }

    private companion object {
        /**
         * Has 21 characters, enough to pass the 10-character rule.
         */
        const val PASSPHRASE = "correct horse battery"
    }
}

/** One stand-in from stubs/ on a free port (the first line it prints). */
class StandIn(script: String, vararg args: String) {
    /**
     * The stubs directory is looked up relative to the working directory, first as ../stubs and
     * then as stubs; port 0 lets the stub choose a free port.
     */
    private val process = ProcessBuilder(
        "python3", File(File("../stubs").takeIf { it.isDirectory } ?: File("stubs"), script).path, "--port", "0", *args,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    /**
     * Reading the first stdout line blocks until the stub prints its port, so the constructor
     * returns only once the server has a port.
     */
    val port = process.inputStream.bufferedReader().readLine().trim()
    val url = "http://127.0.0.1:$port"

    /**
     * Waits for the process to exit after destroying it, so a restart on the same port follows a
     * finished process.
     */
    fun stop() {
        process.destroy()
        process.waitFor()
    }
}

/**
 * The issuer and sync server stand-ins for one test, with install A (the app) pointed at them
 * through the endpoint settings, and a browser installed for AppAuth to open.
 */
class StandIns : ExternalResource() {
    lateinit var issuer: StandIn
    lateinit var sync: StandIn
    private val app: WakeverApp get() = ApplicationProvider.getApplicationContext()
    /**
     * point writes B's endpoints into its own preferences, which SecondInstall stores under names
     * prefixed with "b-".
     */
    val b: AppContainer by lazy { AppContainer(SecondInstall(app).also(::point)) }

    override fun before() {
        // The issuer signs users in as alice, the name A's screen shows.
        issuer = StandIn("oidc_issuer.py", "--user", "alice")
        // The sync server is given the issuer's URL.
        sync = StandIn("sync_server.py", "--issuer", issuer.url)
        point(app)
        // AppAuth needs a browser that can open the authorization page, so one is installed: a
        // package with a signature and an activity handling VIEW for http and https with the
        // BROWSABLE and DEFAULT categories.
        val browser = ComponentName("test.browser", "test.browser.Browser")
        shadowOf(app.packageManager).run {
            installPackage(PackageInfo().apply {
                packageName = browser.packageName
                applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
                signatures = arrayOf(Signature("00"))
            })
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }

    /**
     * Stops the sync server before the issuer it was given.
     */
    override fun after() {
        sync.stop()
        issuer.stop()
    }

    /** A sync server that lost everything, on the same address. */
    fun restartSync() {
        // The new process starts empty and is given the old port, read from the stopped StandIn
        // before the field is reassigned.
        sync.stop()
        sync = StandIn("sync_server.py", "--issuer", issuer.url, "--port", sync.port)
    }

    /**
     * commit() makes the endpoints visible before any sign-in or sync reads them.
     */
    private fun point(context: Context) {
        context.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit()
            .putString("oidc_issuer", issuer.url).putString("sync_url", sync.url).commit()
    }
}

/** A second install of the app in this process: the same app over its own storage. */
class SecondInstall(base: Context) : Application() {
    /**
     * Lives beside A's data directory, under install-b.
     */
    private val dir = File(base.filesDir.parentFile, "install-b")

    init {
        // System services and resources come from base; only the storage paths and preference
        // names below differ.
        attachBaseContext(base)
    }

    /**
     * Returning this keeps code that asks for the application context or device-protected storage
     * inside B's storage.
     */
    override fun getApplicationContext() = this
    override fun createDeviceProtectedStorageContext() = this
    /**
     * Directories are created on demand, since nothing else creates them under install-b.
     */
    override fun getFilesDir() = File(dir, "files").apply { mkdirs() }
    override fun getNoBackupFilesDir() = File(dir, "no_backup").apply { mkdirs() }
    override fun getDatabasePath(name: String) = File(dir.apply { mkdirs() }, name)
    /**
     * The "b-" prefix keeps B's preferences apart from A's files in the same process.
     */
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("b-$name", mode)
}

/**
 * The browser's part of signing in: AppAuth's activity opens the issuer's authorization page,
 * which approves and redirects to the app's redirect URI; that intent goes to AppAuth's
 * receiver, and the activity's result is what the app's launcher gets.
 */
fun browse(login: Intent): Intent {
    // Clears queued starts, so the next started activity read below is the one AppAuth's activity
    // launches.
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).clearNextStartedActivities()
    // setup() runs AppAuth's activity, which starts the browser intent for the authorization page.
    val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, login).setup()
    val page = URL(shadowOf(flow.get()).nextStartedActivity.dataString).openConnection() as HttpURLConnection
    // Without following redirects, the Location header holds the redirect to the app's callback
    // URI, with code and state.
    page.instanceFollowRedirects = false
    val back = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
    // The receiver takes the callback and starts an intent back to AppAuth's activity.
    val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, back).create().get()
    // The flow is paused and resumed around the new intent, as when the user returns from the
    // browser, so AppAuth completes and sets its result.
    flow.pause().newIntent(shadowOf(receiver).nextStartedActivity).resume()
    return shadowOf(flow.get()).resultIntent
}

/** Signs [c] in without its screen, as the sign-in launcher's callback does. */
fun signIn(c: AppContainer) {
    // Gets the login intent from the container and runs it through the same browser round trip as
    // A.
    val back = browse(await { c.cloudAuth.loginIntent() })
    // handleResult returns null when sign-in succeeds.
    assertNull(await { c.cloudAuth.handleResult(back) })
    await { c.cloudSync.onSignedIn() }
}

/**
 * getOrThrow turns a failed sync Result into an exception, so a failure ends the test.
 */
fun sync(c: AppContainer): SyncReport = await { c.cloudSync.syncNow().getOrThrow() }

fun relabel(c: AppContainer, from: String, to: String) = await {
    // Finds the one alarm labeled from and saves a copy with the new label.
    c.repository.saveAlarm(c.repository.currentSnapshot().alarms.single { it.label == from }.copy(label = to))
}

/** Runs [block] off the main thread while this one (the test's main thread) runs its looper. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // The block runs on the IO pool while this thread keeps pumping the main looper, which the
    // block may depend on.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    // Gives up polling after 30 s.
    val end = System.currentTimeMillis() + 30_000
    while (!job.isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // A failed block rethrows its own exception here.
    job.getCompletionExceptionOrNull()?.let { throw it }
    // If the block is still running after the deadline, getCompleted throws instead of returning.
    return job.getCompleted()
}
