/*
 * Runs the app's cloud sync as WorkManager periodic work: ensureScheduled enqueues one uniquely
 * named request every six hours that waits for a connected network, doWork calls the container's
 * sync and maps its outcome, and cancel removes the work under the same name.
 */
package sh.wickedly.wakever.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import sh.wickedly.wakever.container

/** Background cloud sync: one [CloudSync.syncNow] run every few hours while online. */
class CloudSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val result = applicationContext.container.cloudSync.syncNow()
        // A failed sync asks for a retry, so WorkManager runs it again after its backoff rather
        // than waiting out the six-hour period.
        return if (result.isSuccess) Result.success() else Result.retry()
    }

    companion object {
        /**
         * Shared by ensureScheduled and cancel, so cancel reaches the work that ensureScheduled
         * enqueued.
         */
        private const val NAME = "cloud-sync"

        /** Enqueues the periodic run; an already scheduled one is kept. */
        fun ensureScheduled(context: Context) {
            val request = PeriodicWorkRequestBuilder<CloudSyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}
