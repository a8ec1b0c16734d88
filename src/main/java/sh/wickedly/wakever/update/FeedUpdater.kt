/*
 * Carries one update through check, download and install, keeping its progress in a single state
 * flow that the UI observes. check reads the JSON feed on the IO dispatcher and yields Available
 * or UpToDate. download acts only on Available; it saves the APK into the cache and keeps it only
 * if its package name and signer set match the running app. install acts only on Ready and streams
 * that file into a PackageInstaller session. Network and parsing failures in check and download
 * become Failed instead of reaching the caller.
 */
package sh.wickedly.wakever.update

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import sh.wickedly.wakever.Endpoints
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.schedule.OccurrenceCalculator

/**
 * The [AppUpdater] over a JSON release feed at [feedUrl]. A download is verified against this
 * app's signing certificates; it waits while an alarm is due within [DEFER_WINDOW].
 */
internal class FeedUpdater(
    private val app: Context,
    private val repository: WakeverRepository,
    private val calculator: OccurrenceCalculator,
    private val feedUrl: String,
) : AppUpdater {

    /**
     * Shared across calls: download reads the Available that check left here, and install reads
     * the Ready that download left. The three calls must therefore run in that order.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state: StateFlow<UpdateState> = _state

    override suspend fun check() {
        _state.value = UpdateState.Checking
        // Checking is published first, then replaced by the result once the IO block returns.
        _state.value = runCatching {
            withContext(Dispatchers.IO) {
                // Store installs stop here, before any network request.
                if (fromStore()) return@withContext UpdateState.Unsupported
                val url = Endpoints.url(app, "update_feed", feedUrl)
                val release = json.decodeFromString(Release.serializer(), fetch(url))
                // The comparison is strict, so a feed with the same versionCode as the installed
                // build gives UpToDate.
                if (release.versionCode > installed().versionCode()) {
                    // URL(base, spec) resolves the feed's url against the feed address. A relative
                    // value such as builds/app.apk points next to the feed file, while an absolute
                    // one is kept as it is.
                    UpdateState.Available(release.versionName, URL(URL(url), release.url).toString())
                } else {
                    UpdateState.UpToDate
                }
            }
        }.getOrElse {
            // Any exception becomes Failed, including the IllegalStateException from fetch for a
            // non-2xx reply. Its message, such as HTTP 404, is the reason, or the class name when
            // there is no message.
            Log.w(TAG, "controle mislukt", it)
            UpdateState.Failed(it.message ?: it::class.simpleName.orEmpty())
        }
    }

    override suspend fun download() {
        val available = _state.value as? UpdateState.Available ?: return
        // This is checked before anything is downloaded. Deferred replaces Available, so check
        // must run again before a later download can proceed.
        if (alarmNear()) {
            _state.value = UpdateState.Deferred
            return
        }
        _state.value = UpdateState.Downloading
        _state.value = runCatching {
            withContext(Dispatchers.IO) {
                // The cache path is always the same, so each download overwrites the previous one.
                val file = File(app.cacheDir, "updates/update.apk")
                file.parentFile?.mkdirs()
                save(available.url, file)
                // Only a matching signer set yields Ready. A file that fails verification is
                // deleted, so install cannot pick it up.
                if (signedAlike(file)) {
                    UpdateState.Ready(file)
                } else {
                    file.delete()
                    UpdateState.SignatureMismatch
                }
            }
        }.getOrElse {
            Log.w(TAG, "download mislukt", it)
            UpdateState.Failed(it.message ?: it::class.simpleName.orEmpty())
        }
    }

    override fun install(activity: Activity) {
        val ready = _state.value as? UpdateState.Ready ?: return
        // Without the right to install unknown apps, the user is sent to that settings page and
        // nothing is installed. install has to be called again once the right is granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        // The installer reports back through this broadcast; it may first need the user's consent.
        val action = "${app.packageName}.UPDATE_STATUS"
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only STATUS_PENDING_USER_ACTION is acted on, by starting the confirmation intent
                // the installer put in EXTRA_INTENT. Other statuses are ignored here.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { activity.startActivity(it) }
            }
        }, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        val installer = activity.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, ready.file.length()).use { out ->
                ready.file.inputStream().use { it.copyTo(out) }
                // fsync persists the written bytes before the session is committed.
                session.fsync(out)
            }
            // FLAG_MUTABLE is needed because the installer adds its status extras when it sends
            // this intent. setPackage keeps the broadcast inside this app, matching the unexported
            // receiver above.
            val status = PendingIntent.getBroadcast(
                app, 0, Intent(action).setPackage(app.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit starts the install asynchronously, and its outcome arrives only through the
            // receiver registered above.
            session.commit(status.intentSender)
        }
    }

    private suspend fun alarmNear(): Boolean {
        val now = Clock.System.now()
        // Uses the first occurrence from now in the device's current zone. With no upcoming
        // occurrence, the download is never deferred.
        val next = calculator.nextOccurrences(repository.currentSnapshot(), now, TimeZone.currentSystemDefault())
            .firstOrNull() ?: return false
        // With DEFER_WINDOW at 60 minutes, an alarm 45 minutes away defers the download, and one
        // 61 minutes away does not.
        return next.instant - now < DEFER_WINDOW
    }

    /** True when a store installed this app; it then updates it itself. */
    private fun fromStore(): Boolean {
        // Any failure of the lookup yields null, which counts as not installed from a store.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getInstallerPackageName(app.packageName)
            }
        }.getOrNull()
        return installer == STORE
    }

    private fun installed(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

    @Suppress("DEPRECATION")
    private fun PackageInfo.versionCode(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    /** True when [apk] is this app, signed with the same certificates. */
    private fun signedAlike(apk: File): Boolean {
        val pm = app.packageManager
        // A file that Android cannot parse as a package gives null and fails verification.
        val archive = pm.getPackageArchiveInfo(apk.path, signatureFlag()) ?: return false
        if (archive.packageName != app.packageName) return false
        val own = pm.getPackageInfo(app.packageName, signatureFlag())
        val theirs = archive.signatures()
        // Both sides are compared as sets of signer strings, so signer order does not matter. An
        // archive with no readable signers fails.
        return theirs.isNotEmpty() && theirs == own.signatures()
    }

    @Suppress("DEPRECATION")
    private fun signatureFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun PackageInfo.signatures(): Set<String> {
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            signatures
        }
        // A missing list gives an empty set, which signedAlike treats as a mismatch.
        return list.orEmpty().map { it.toCharsString() }.toSet()
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Each timeout bounds a single connect or a single read wait, not the whole transfer.
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

    private fun fetch(url: String): String {
        val connection = open(url)
        try {
            // A non-2xx reply throws IllegalStateException carrying the status code, such as HTTP
            // 503.
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun save(url: String, file: File) {
        val connection = open(url)
        try {
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    /** One entry of the release feed; [url] may be relative to the feed. */
    @Serializable
    private data class Release(
        val versionCode: Long,
        val versionName: String,
        val url: String,
    )

    private companion object {
        const val TAG = "AppUpdater"
        const val STORE = "com.android.vending"
        const val TIMEOUT_MS = 20_000
        val DEFER_WINDOW = 60.minutes
        /**
         * ignoreUnknownKeys lets the feed carry extra fields. A missing versionCode, versionName
         * or url still fails decoding, and check then reports Failed.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
