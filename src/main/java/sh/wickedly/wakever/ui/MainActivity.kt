/*
 * Hosts the app's Compose UI and keeps an activity-scoped view model current. On creation it
 * passes default shift types, group names and a schedule name to the view model's ensureDefaults.
 * It then restores or parses a pending feed link, hands itself to the "google_home" light provider
 * if one exists, and sets the content: theme, notification permission request, nav host and an
 * add-feed dialog. Between onStart and onStop it listens for clock, timezone and date broadcasts,
 * and each one calls refreshNow. A pending link survives recreation as a two-element string array
 * in the saved state.
 */
package sh.wickedly.wakever.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.datetime.LocalTime
import sh.wickedly.wakever.R
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.ui.theme.WakeverTheme

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the instance belongs to this activity and outlives
     * configuration recreation.
     */
    private val vm: WakeverViewModel by viewModels()

    /** A feed to add, parsed from the launching intent; while non-null the
     *  confirm dialog is shown. */
    private var feedLink by mutableStateOf<FeedLink?>(null)

    // Refreshes on clock, timezone and date changes.
    private val timeChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            vm.refreshNow()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The defaults are rebuilt from string resources on every onCreate, each type with id 0.
        // The night shift runs from 23:00 to 07:30, so its end is earlier than its start. The off
        // type has no start or end.
        vm.ensureDefaults(
            WakeverViewModel.DefaultNames(
                types = listOf(
                    ShiftType(
                        id = 0L,
                        name = getString(R.string.default_shift_early),
                        colorArgb = 0xFF4CAF50L,
                        dayKind = DayKind.WORK,
                        shiftStart = LocalTime(7, 0),
                        shiftEnd = LocalTime(15, 30),
                    ),
                    ShiftType(
                        id = 0L,
                        name = getString(R.string.default_shift_late),
                        colorArgb = 0xFF2196F3L,
                        dayKind = DayKind.WORK,
                        shiftStart = LocalTime(15, 0),
                        shiftEnd = LocalTime(23, 30),
                    ),
                    ShiftType(
                        id = 0L,
                        name = getString(R.string.default_shift_night),
                        colorArgb = 0xFF673AB7L,
                        dayKind = DayKind.WORK,
                        shiftStart = LocalTime(23, 0),
                        shiftEnd = LocalTime(7, 30),
                    ),
                    ShiftType(
                        id = 0L,
                        name = getString(R.string.default_shift_off),
                        colorArgb = 0xFF9E9E9EL,
                        dayKind = DayKind.OFF,
                        shiftStart = null,
                        shiftEnd = null,
                    ),
                ),
                groups = listOf(
                    getString(R.string.default_group_work),
                    getString(R.string.default_group_private),
                ),
                scheduleName = getString(R.string.default_schedule_name),
            ),
        )
        // The launching intent is parsed on the first onCreate only; a recreated activity takes
        // the link still pending from its saved state, so a handled link does not come back.
        feedLink = if (savedInstanceState == null) parseFeedLink(intent)
            else savedInstanceState.getStringArray(KEY_FEED_LINK)?.let { FeedLink(it[0], it[1]) }
        // The Google Home light backend is handed this Activity reflectively;
        // any failure is ignored.
        applicationContext.container.lights.provider("google_home")?.let { provider ->
            runCatching {
                // getMethod finds only public methods. A missing method or an exception thrown
                // inside it is caught by runCatching, and a null provider skips the call.
                provider.javaClass
                    .getMethod("registerActivity", ComponentActivity::class.java)
                    .invoke(provider, this@MainActivity)
            }
        }
        setContent {
            WakeverTheme {
                RequestNotificationPermission()
                WakeverNavHost(vm)
                // Confirm adds the feed before clearing the link, and dismiss only clears it.
                // Either way feedLink becomes null, which removes the dialog on the next
                // recomposition.
                feedLink?.let { link ->
                    AddFeedDialog(
                        link = link,
                        onConfirm = {
                            vm.addIcsFeed(link.name, link.url)
                            feedLink = null
                        },
                        onDismiss = { feedLink = null },
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as [name, url], the order onCreate reads back with indices 0 and 1. When no link
        // is pending the key is absent, so restoring yields null.
        feedLink?.let { outState.putStringArray(KEY_FEED_LINK, arrayOf(it.name, it.url)) }
    }

    // A feed link delivered to the already running activity arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that yields no link leaves any pending link untouched, while a parsed one
        // replaces it.
        parseFeedLink(intent)?.let { feedLink = it }
    }

    override fun onStart() {
        super.onStart()
        // Refresh whenever the activity becomes visible.
        vm.refreshNow()
        // Registered only while started; unregistered again in onStop.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
        }
        // Not exported, yet the system time broadcasts are still delivered to it.
        ContextCompat.registerReceiver(
            this,
            timeChanged,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStop() {
        // This must pair with the registration in onStart, because unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(timeChanged)
        super.onStop()
    }

    private companion object {
        const val KEY_FEED_LINK = "feed_link"
    }
}
