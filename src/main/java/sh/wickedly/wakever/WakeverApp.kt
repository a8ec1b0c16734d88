package sh.wickedly.wakever

import android.app.Application
import android.os.UserManager
import androidx.work.Configuration

import sh.wickedly.wakever.alarm.AlarmNotifications
import sh.wickedly.wakever.alarm.RescheduleWorker
import sh.wickedly.wakever.calendar.CalendarSync
import sh.wickedly.wakever.sync.CloudSyncWorker

class WakeverApp : Application(), Configuration.Provider {

    /** WorkManager initialises on demand from this, as no startup provider is merged in. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()

        // First, so even a crash in container setup is captured.
        CrashLog.install(this)

        // Must run before anything reads container. The lateinit throws
        // UninitializedPropertyAccessException if it is read earlier.
        container = AppContainer(this)
        AlarmNotifications.createChannels(this)

        // Periodic background jobs are only scheduled once the user has unlocked.
        val unlocked = getSystemService(UserManager::class.java).isUserUnlocked
        if (unlocked) {
            // Each job is wrapped separately, so one failing to schedule neither crashes startup
            // nor skips the others.
            runCatching { RescheduleWorker.ensureScheduled(this) }
            runCatching { CalendarSync.ensureScheduled(this) }
            // Cloud backup only needs its recurring job with a signed-in account.
            if (container.cloudAuth.signedIn.value) {
                // Reads signedIn once at startup; a later sign-in does not schedule the job from
                // here.
                runCatching { CloudSyncWorker.ensureScheduled(this) }
            }
        }

        // The reschedule observer runs regardless of the lock state.
        container.startAutoReschedule()
    }
}
