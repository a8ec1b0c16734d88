package sh.wickedly.wakever.update

import android.app.Activity
import android.content.Context

import java.io.File

import kotlinx.coroutines.flow.StateFlow

import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.schedule.OccurrenceCalculator

/** Where an update stands; the UPDATES screen shows one label per state. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val version: String, val url: String) : UpdateState
    data object Downloading : UpdateState
    data class Ready(val file: File) : UpdateState
    data class Failed(val reason: String) : UpdateState

    /** The download is not signed with this app's key; it was deleted. */
    data object SignatureMismatch : UpdateState

    /** An alarm is near; the update waits. */
    data object Deferred : UpdateState

    /** This install can't update itself (it came from a store). */
    data object Unsupported : UpdateState
}

/** Checks the release feed, downloads and verifies a newer build and installs it. */
interface AppUpdater {
    val state: StateFlow<UpdateState>

    /** Reads the release feed: [UpdateState.UpToDate] or [UpdateState.Available]. */
    suspend fun check()

    /** Downloads the available build and verifies its signature: [UpdateState.Ready]. */
    suspend fun download()

    /** Installs the [UpdateState.Ready] build, asking first for the right to install when needed. */
    fun install(activity: Activity)
}

/** The updater over the release feed at [FEED_URL], or at the "update_feed" endpoint when one is set. */
fun createUpdater(app: Context, repository: WakeverRepository, calculator: OccurrenceCalculator): AppUpdater =
    FeedUpdater(app.applicationContext, repository, calculator, FEED_URL)

/** The release feed: JSON with versionCode, versionName and url of the APK. */
internal const val FEED_URL = "https://updates.example/wakever.json"
