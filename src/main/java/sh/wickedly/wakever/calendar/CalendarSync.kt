package sh.wickedly.wakever.calendar

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlin.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import sh.wickedly.wakever.R
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.db.Calendar_event

/**
 * Brings the events of the calendar feeds into calendar_event: ICS links over HTTP(S), device
 * calendars through the calendar provider. Each sync replaces the feed's events and records its
 * time; a failed one records the error and keeps the old events.
 */
class CalendarSync(
    private val app: Context,
    private val repository: WakeverRepository,
) {
    /** One sync at a time, so the periodic job and "sync now" don't interleave. */
    private val mutex = Mutex()

    /** Syncs every enabled feed. */
    suspend fun syncAll() {
        for (feed in repository.currentFeeds().filter { it.enabled }) sync(feed)
    }

    /** Syncs [feed]; failures end up in its last error, never thrown. */
    suspend fun sync(feed: CalendarFeed) = mutex.withLock {
        val events = runCatching {
            withContext(Dispatchers.IO) {
                when (feed.kind) {
                    FeedKind.ICS -> fetchIcs(feed)
                    FeedKind.DEVICE -> readDevice(feed)
                }
            }
        }
        events.onSuccess {
            repository.replaceEvents(feed.id, it)
            repository.setFeedSync(id = feed.id, lastSyncMs = System.currentTimeMillis(), lastError = null)
        }.onFailure {
            Log.w(TAG, "feed ${feed.id} synchroniseren mislukt", it)
            repository.setFeedSync(
                id = feed.id,
                lastSyncMs = feed.lastSyncMs,
                lastError = it.message ?: it::class.simpleName ?: "error",
            )
        }
        Unit
    }

    private fun fetchIcs(feed: CalendarFeed): List<Calendar_event> {
        // webcal:// is ICS over HTTP(S).
        val url = feed.ref.trim().replaceFirst(Regex("^webcals?://", RegexOption.IGNORE_CASE), "https://")
        val text = download(url)
        check(text.contains("BEGIN:VCALENDAR", ignoreCase = true)) { "not an iCalendar feed" }
        return IcsParser.parse(text).map {
            Calendar_event(
                feed_id = feed.id,
                uid = it.uid,
                start_at = it.start,
                end_at = it.end,
                all_day = if (it.allDay) 1L else 0L,
                title = it.title,
            )
        }
    }

    private fun download(url: String): String {
        var target = URL(url)
        // HttpURLConnection doesn't follow a redirect from http to https or back; a few are
        // followed here.
        repeat(MAX_REDIRECTS) {
            val connection = target.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Accept", "text/calendar, */*")
                val code = connection.responseCode
                if (code in 300..399) {
                    val location = connection.getHeaderField("Location") ?: error("HTTP $code")
                    target = URL(target, location)
                    return@repeat
                }
                check(code in 200..299) { "HTTP $code" }
                return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
        error("too many redirects")
    }

    private fun readDevice(feed: CalendarFeed): List<Calendar_event> {
        val granted = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED
        check(granted) { app.getString(R.string.calendar_permission_hint) }
        val now = System.currentTimeMillis()
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, now - PAST_MS)
            ContentUris.appendId(it, now + FUTURE_MS)
        }.build()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.STATUS,
        )
        val cursor = app.contentResolver.query(
            uri, projection, "${CalendarContract.Instances.CALENDAR_ID} = ?", arrayOf(feed.ref), null,
        ) ?: error("calendar provider unavailable")
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    if (!it.isNull(5) && it.getInt(5) == CalendarContract.Events.STATUS_CANCELED) continue
                    val begin = it.getLong(1)
                    val end = if (it.isNull(2)) begin else it.getLong(2)
                    val allDay = it.getInt(3) != 0
                    add(
                        Calendar_event(
                            feed_id = feed.id,
                            // One row per instance, so a repeating event's instances don't collide.
                            uid = "${it.getLong(0)}-$begin",
                            start_at = stamp(begin, allDay),
                            end_at = stamp(end, allDay),
                            all_day = if (allDay) 1L else 0L,
                            title = it.getString(4).orEmpty(),
                        ),
                    )
                }
            }
        }
    }

    /** The stored form of a provider time: all-day times are UTC midnights, kept as their date. */
    private fun stamp(ms: Long, allDay: Boolean): String {
        val instant = Instant.fromEpochMilliseconds(ms)
        return if (allDay) instant.toLocalDateTime(TimeZone.UTC).date.toString() else instant.toString()
    }

    companion object {
        private const val TAG = "CalendarSync"
        private const val WORK_NAME = "calendar-sync"
        private const val TIMEOUT_MS = 20_000
        private const val MAX_REDIRECTS = 5
        private const val PAST_MS = 31L * 24 * 60 * 60 * 1000
        private const val FUTURE_MS = 400L * 24 * 60 * 60 * 1000

        /** Schedules the periodic sync (every 3 hours, with a network); an existing one is kept. */
        fun ensureScheduled(context: Context) {
            val request = PeriodicWorkRequestBuilder<CalendarSyncWorker>(3, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
