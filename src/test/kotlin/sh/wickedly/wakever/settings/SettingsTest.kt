/*
 * Drives the settings screens of MainActivity by visible text and checks their effects on the
 * repository, AlarmManager, files and started activities. open clicks a chain of labels in order,
 * letting each screen lay out before the next click. type waits for a text field, replaces its
 * text and presses Save. waitFor polls the given conditions. Several tests reach below the UI: one
 * reopens the database file with a second repository, one imports into a second AppContainer, and
 * one serves updates through StandIn.
 */
package sh.wickedly.wakever.settings

import android.content.Context
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import sh.wickedly.wakever.AppContainer
import sh.wickedly.wakever.CrashLog
import sh.wickedly.wakever.alarm.*
import sh.wickedly.wakever.data.*
import sh.wickedly.wakever.db.WakeverDatabase
import sh.wickedly.wakever.model.*
import sh.wickedly.wakever.schedule.CycleSource
import sh.wickedly.wakever.schedule.HolidayRegion
import sh.wickedly.wakever.sync.SecondInstall
import sh.wickedly.wakever.sync.StandIn
import sh.wickedly.wakever.ui.MainActivity

/** The settings as a user meets them: hub, sections, pages, backup, crash report, updates. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A label missing from the current screen makes onNodeWithText fail, which stops the chain.
     */
    private fun open(vararg labels: String) = labels.forEach {
        // The text itself, not its row's centre, which may hold the row's buttons.
        compose.onNodeWithText(it, useUnmergedTree = true).apply { runCatching { performScrollTo() } }.performClick()
        // Lets a dialog's window lay out before Compose is asked to be idle.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Goes back through the activity's back dispatcher, as the system back action would.
     */
    private fun back() = compose.activity.onBackPressedDispatcher.onBackPressed()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun snapshot() = runBlocking { repo.currentSnapshot() }

    /**
     * A node with a set-text action means an editable field is on screen, and it is taken here as
     * an open dialog.
     */
    private fun dialog() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    private fun type(text: String) {
        waitFor { dialog() }
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        open("Save")
    }

    @Test
    fun eachSettingsRowOpensItsScreen() {
        open("Settings")
        mapOf(
            "Organise" to listOf("Shift types", "Groups", "Categories"),
            "Days and holidays" to listOf("Day profiles"),
            "Notifications" to listOf(),
            "Alarm screen" to listOf(),
            "Integrations" to listOf("Lights", "Calendars", "Cloud sync"),
            "App" to listOf("Updates", "Reliability"),
        ).forEach { (section, pages) ->
            open(section)
            // The section title must show. The hub's summary line "Shift types, groups,
            // categories" must be gone, which proves the section replaced the hub.
            assertTrue(shown(section) && !shown("Shift types, groups, categories"))
            for (page in pages) {
                open(page)
                // The page title shows and the section title is gone, so the page replaced the
                // section.
                assertTrue(page, shown(page) && !shown(section))
                back()
            }
            back()
        }
    }

    @Test
    fun theUpcomingNoticeSettingSurvivesARestartAndMovesTheNotice() {
        val (id, ring) = saveDaily()
        fun noticeAt() = planned(AlarmReceiver.ACTION_PRE_ANNOUNCE, id)?.triggerAtTime
        // Before the change, the notice ahead sits 30 minutes before the ring.
        assertEquals((ring - 30.minutes).toEpochMilliseconds(), noticeAt())
        open("Settings", "Notifications", "Upcoming alarm notice")
        // Changing the notice setting replans the notice 60 minutes before the ring.
        waitFor { noticeAt() == (ring - 60.minutes).toEpochMilliseconds() }
        // A second driver opens the same database file in device-protected storage, and a new
        // repository reads it. This shows the value reached the file.
        val driver = AndroidSqliteDriver(WakeverDatabase.Schema, app.createDeviceProtectedStorageContext(), "wakever.db")
        assertEquals(60, runBlocking { WakeverRepository(WakeverDatabase(driver), Dispatchers.IO).currentSettings() }.preAnnounceMinutes)
    }

    @Test
    fun aCategoryAndAGroupAreAddedRenamedAndDeleted() {
        fun names() = snapshot().run { categories.values.map { it.name } + groups.values.map { it.name } }
        open("Settings", "Organise")
        for (page in listOf("Categories", "Groups")) {
            // The same add, rename and delete steps run on both pages, with "+" opening the name
            // dialog.
            open(page, "+")
            type("Gym")
            // !dialog() waits for the name dialog to close after Save.
            waitFor { "Gym" in names() && shown("Gym") && !dialog() }
            open("Gym")
            type("Sport")
            waitFor { "Sport" in names() && "Gym" !in names() && shown("Sport") }
            // The Delete button is the one inside the row that shows Sport.
            compose.onNode(hasContentDescription("Delete") and hasAnyAncestor(hasText("Sport"))).performClick()
            waitFor { "Sport" !in names() }
            back()
        }
    }

    @Test
    fun aPausedGroupsAlarmsSkipUntilTheDate() {
        waitFor { snapshot().groups.isNotEmpty() }
        // The app provides a Work group once its groups load; the test fails through single() if
        // there is none.
        val work = snapshot().groups.values.single { it.name == "Work" }
        val (id, ring) = saveDaily(Alarm(groupId = work.id, trigger = AlarmTrigger.Fixed(emptyMap())))
        val zone = TimeZone.currentSystemDefault()
        val at = ring.toLocalDateTime(zone)
        // Two days after the ring's date. The alarm should next fire on that date at the same wall
        // time.
        val until = at.date.plus(2, DateTimeUnit.DAY)
        open("Settings", "Organise", "Groups")
        waitFor { shown("Work") }
        compose.onNode(hasText("Pause") and hasAnyAncestor(hasText("Work"))).performClick()
        // The picker opens on this month, in UTC days.
        if (until.month != Clock.System.now().toLocalDateTime(TimeZone.UTC).month) compose.onNodeWithContentDescription("Change to next month").performClick()
        // The picker's day is found by a US-format text of month name, day and year contained in
        // its label.
        val day = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(until.toJavaLocalDate())
        compose.onNode(hasText(day, substring = true)).performClick()
        open("OK")
        // The ring resumes on the pause date itself, not the day after.
        waitFor { planned(AlarmReceiver.ACTION_FIRE, id)?.triggerAtTime == until.atTime(at.time).toInstant(zone).toEpochMilliseconds() }
        assertEquals(until, snapshot().groups.getValue(work.id).disabledUntil)
    }

    @Test
    fun exportThenImportOnAFreshInstallRestoresAlarmsSchedulesAndSettings() {
        waitFor { snapshot().schedules.isNotEmpty() }
        runBlocking {
            val snapshot = repo.currentSnapshot()
            // This destructuring needs at least two shift types: the first is used as early and
            // the second as late.
            val (early, late) = snapshot.shiftTypes.keys.toList()
            val schedule = snapshot.schedules.keys.single()
            // null leaves the middle day of the three-day cycle empty.
            repo.saveCycle(schedule, CycleSource(0, LocalDate(2026, 1, 5), listOf(early, null, late)))
            val gym = repo.saveCategory(Category(name = "Gym", color = 0xFF43A047))
            val trigger = AlarmTrigger.Shift(schedule, setOf(late), ShiftMode.BeforeStart(60))
            repo.saveAlarm(Alarm(label = "Up", categoryId = gym, groupId = snapshot.groups.keys.first(), trigger = trigger))
            repo.updateSettings { it.copy(preAnnounceMinutes = 10, swapAlarmButtons = true, holidayRegion = HolidayRegion.NL) }
        }
        // The file picker's Uri, as Robolectric's resolver serves it.
        val file = File(app.cacheDir, "backup.json")
        val uri = Uri.fromFile(file)
        // Robolectric's resolver serves the same file for writing the export and for reading the
        // import.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // A second container built on SecondInstall(app), whose repository receives the import.
        val fresh = AppContainer(SecondInstall(app)).repository
        // Twice: a second import replaces the first (with new ids).
        runBlocking {
            Backup.export(app, repo, uri)
            // Importing twice must give the same result as importing once.
            repeat(2) { Backup.import(app, fresh, uri) }
        }
        // Compared through canon, because the two repositories give their rows different ids.
        assertEquals(snapshot().canon(), runBlocking { fresh.currentSnapshot() }.canon())
    }

    /** What a backup keeps, with ids replaced by names. */
    private fun Snapshot.canon() = listOf(
        shiftTypes.values.map { it.copy(id = 0) },
        schedules.values.map { s -> s.name to s.sources.map { it.pattern.map { id -> shiftTypes[id]?.name } } },
        alarms.map {
            // Only the shift alarm saved in the test is expected here; any other trigger kind
            // makes this cast throw.
            val trigger = it.trigger as AlarmTrigger.Shift
            // Category, group, schedule and shift types appear by name, so their ids need not
            // match.
            listOf(it.label, categories[it.categoryId]?.name, groups[it.groupId]?.name, schedules[trigger.scheduleId]?.name, trigger.shiftTypeIds.map { id -> shiftTypes[id]?.name }, trigger.mode)
        },
        settings.copy(primaryScheduleId = null) to schedules[settings.primaryScheduleId]?.name,
    )

    @Test
    fun aRecordedCrashIsShownAndCleared() {
        // The thread dies with an uncaught error, whose message the App section must then show.
        Thread { error("boom in the background") }.apply { start(); join() }
        open("Settings", "App")
        compose.onNodeWithText("boom in the background", substring = true).assertExists()
        open("Clear")
        assertFalse(shown("Last crash"))
        // Clearing removes the stored report as well as the line on screen.
        assertNull(CrashLog.read(app))
    }

    @Test
    fun anUpdateCheckReportsUpToDateThenANewerBuildThenASignatureMismatch() {
        // Robolectric fails to parse a (jarsigner-)signed APK asking for its signers: they are set here.
        val pm = shadowOf(app.packageManager)
        // Builds a SigningInfo whose only signature is made from the given hex.
        fun signers(hex: String) = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex))) }
        // The installed app is given one signer.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers("aa")
        val download = File(app.cacheDir, "updates/update.apk")
        // Sets what the package manager reports when it parses the APK at the download path, so
        // the downloaded file appears signed by the given key.
        fun downloadSignedBy(hex: String) = pm.setPackageArchiveInfo(
            download.path,
            PackageInfo().apply { packageName = app.packageName; signingInfo = signers(hex) },
        )
        val apk = File(app.cacheDir, "new.apk").apply { writeText("build 2") }
        // Starts StandIn with update_server.py, announcing the given version code and serving apk.
        // The app's update_feed preference is pointed at its URL.
        fun serve(code: Int) = StandIn("update_server.py", "--version-code", "$code", "--apk", apk.path).also {
            app.getSharedPreferences("endpoints", Context.MODE_PRIVATE).edit().putString("update_feed", "${it.url}/wakever.json").commit()
        }
        var feed = serve(1)
        open("Settings", "App", "Updates", "Check for updates")
        // When version code 1 is announced, the app reports that it is up to date.
        waitFor { shown("You have the latest version.") }
        feed.stop()
        feed = serve(2)
        open("Check for updates")
        waitFor { shown("Version 2 is available.") }
        downloadSignedBy("bb")
        open("Install")
        // With a different signer, the app refuses the build and deletes the download.
        waitFor { shown("The update is not signed with the same key and was not installed.") }
        assertFalse(download.exists())
        // Signed alike, the build is kept for the installer.
        downloadSignedBy("aa")
        open("Check for updates")
        waitFor { shown("Version 2 is available.") }
        open("Install")
        // With a matching signer, the app opens the unknown-app-sources settings screen, checked
        // through the activity's next started intent.
        waitFor { shadowOf(compose.activity).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        // The kept download holds the bytes of the served APK.
        assertEquals("build 2", download.readText())
        feed.stop()
    }
}
