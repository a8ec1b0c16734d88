package sh.wickedly.wakever.calendar

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import sh.wickedly.wakever.container

/** The periodic job of [CalendarSync.ensureScheduled]: syncs every feed. */
class CalendarSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Each feed records its own failure, so the job itself succeeds.
        applicationContext.container.calendarSync.syncAll()
        return Result.success()
    }
}
