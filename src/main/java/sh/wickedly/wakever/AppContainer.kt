package sh.wickedly.wakever

import android.app.Application

import androidx.sqlite.db.SupportSQLiteDatabase

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

import sh.wickedly.wakever.alarm.AlarmActions
import sh.wickedly.wakever.alarm.AlarmScheduler
import sh.wickedly.wakever.alarm.RingLogStore
import sh.wickedly.wakever.alarm.audio.RemoteAudioFactory
import sh.wickedly.wakever.alarm.hooks.AlarmHooks
import sh.wickedly.wakever.alarm.prepare.Preparer
import sh.wickedly.wakever.calendar.CalendarSync
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.db.WakeverDatabase
import sh.wickedly.wakever.integrations.RemoteAudios
import sh.wickedly.wakever.integrations.lights.Lights
import sh.wickedly.wakever.integrations.spotify.Spotify
import sh.wickedly.wakever.schedule.OccurrenceCalculator
import sh.wickedly.wakever.sync.CloudAuth
import sh.wickedly.wakever.sync.CloudSync
import sh.wickedly.wakever.sync.CloudVault
import sh.wickedly.wakever.update.AppUpdater
import sh.wickedly.wakever.update.createUpdater

/**
 * Hand-rolled dependency container: one shared instance per process from which
 * every component resolves its collaborators.
 */
class AppContainer(application: Application) {

    /**
     * Device-protected storage: readable before the first post-boot unlock, so the
     * database can be opened on a locked device.
     */
    private val storageContext = application.createDeviceProtectedStorageContext()

    /**
     * Opens wakever.db in device-protected storage; the callback carries the schema, so it still
     * creates or migrates the database.
     */
    private val driver = AndroidSqliteDriver(
        schema = WakeverDatabase.Schema,
        context = storageContext,
        name = "wakever.db",
        callback = object : AndroidSqliteDriver.Callback(WakeverDatabase.Schema) {
            override fun onConfigure(db: SupportSQLiteDatabase) {
                // SQLite leaves foreign keys off per connection, so without this, cascades and
                // reference checks would silently not happen.
                db.setForeignKeyConstraintsEnabled(true)
            }
        },
    )

    /** Process-lifetime scope for the background observers. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built on the single shared driver, so every reader and writer uses the same database
     * connection pool.
     */
    val repository: WakeverRepository = WakeverRepository(
        database = WakeverDatabase(driver),
        ioDispatcher = Dispatchers.IO,
    )
    val calculator: OccurrenceCalculator = OccurrenceCalculator()
    /**
     * Property initializers run top to bottom, so a collaborator must be declared above its first
     * use or it is still null here.
     */
    val actions: AlarmActions = AlarmActions(repository, calculator)

    /** The local-network light controller. */
    val lights: Lights = Lights(application)

    /** The prepare phase, wired to the light controller. */
    val preparer: Preparer = Preparer(application).also { it.lights = lights }

    /** Facts about the last ring. */
    val ringLog: RingLogStore = RingLogStore(application)
    /**
     * Depends on preparer and ringLog, which is why both are declared above.
     */
    val scheduler: AlarmScheduler = AlarmScheduler(
        context = application,
        repository = repository,
        calculator = calculator,
        preparer = preparer,
        ringLog = ringLog,
    )

    val hooks: AlarmHooks = AlarmHooks()

    val calendarSync: CalendarSync = CalendarSync(application, repository)

    val spotify: Spotify = Spotify(application)

    /** The remote-audio player factory. */
    val remoteAudio: RemoteAudioFactory = RemoteAudios(application, spotify)

    val updater: AppUpdater = createUpdater(application, repository, calculator)

    val cloudAuth: CloudAuth = CloudAuth(application)
    /**
     * cloudAuth is the same instance WakeverApp checks for a signed-in account.
     */
    val cloudSync: CloudSync = CloudSync(
        context = application,
        repository = repository,
        auth = cloudAuth,
        vault = CloudVault(application, spotify).also { lights.vault = it },
    )

    /**
     * Starts the process-lifetime observer so every change to the stored state
     * reschedules, reschedules once right away, and starts the cloud auto-sync.
     */
    fun startAutoReschedule() {
        // The collector is launched before the one-off reschedule below. Its first snapshot is
        // dropped because that reschedule already covers the initial state.
        appScope.launch {
            // First emission is the initial load; every later one means the DB changed.
            repository.snapshot
                .drop(1)
                .debounce(300) // coalesce bursts (e.g. bulk edits)
                .collect { scheduler.reschedule() }
        }
        // Covers the state loaded at startup, which the dropped first emission would otherwise
        // leave unscheduled.
        appScope.launch { scheduler.reschedule() }
        // Shares the process scope and the same snapshot flow as the reschedule observer.
        cloudSync.startAutoSync(appScope, repository.snapshot)
    }
}
