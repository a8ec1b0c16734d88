package sh.wickedly.wakever.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.container
import sh.wickedly.wakever.data.Snapshot
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.model.ShiftType

/** Colour given to a feed added through a link. */
internal const val LINK_FEED_COLOR = 0xFF2196F3L

/**
 * The screens' state and actions over the process [sh.wickedly.wakever.AppContainer]: the stored
 * [snapshot], the screens' clock [now] and the [upcoming] rings.
 *
 * The activity's default factory builds it through the (Application, SavedStateHandle)
 * constructor, which gets the Application of the creating activity; an (Application)-only
 * constructor would go through AndroidViewModelFactory's process-wide instance, which keeps the
 * first Application it saw (a second one in the same process, as under Robolectric, would get the
 * first one's container).
 */
class WakeverViewModel(
    application: Application,
    @Suppress("UNUSED_PARAMETER") savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    constructor(application: Application) : this(application, SavedStateHandle())

    /** What a first start seeds: shift types, group names and the first schedule's name. */
    data class DefaultNames(
        val types: List<ShiftType>,
        val groups: List<String>,
        val scheduleName: String,
    )

    private val container = application.container
    private val repository = container.repository

    /** The stored state; null until the first load. */
    val snapshot: StateFlow<Snapshot?> =
        repository.snapshot.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _now = MutableStateFlow(Clock.System.now())

    /** The screens' clock; moves on [refreshNow]. */
    val now: StateFlow<Instant> = _now.asStateFlow()

    private val _upcoming = MutableStateFlow<List<Occurrence>>(emptyList())

    /** The coming rings, sorted by time. */
    val upcoming: StateFlow<List<Occurrence>> = _upcoming.asStateFlow()

    init {
        // Recomputed on every stored change and clock move, so the lists show fresh next times.
        viewModelScope.launch {
            combine(repository.snapshot, _now) { s, n -> s to n }.collectLatest { (s, n) ->
                runCatching {
                    withContext(Dispatchers.Default) {
                        container.calculator.nextOccurrences(s, n, TimeZone.currentSystemDefault())
                    }
                }
                    .onSuccess { _upcoming.value = it }
                    .onFailure { Log.e(TAG, "Computing upcoming alarms failed", it) }
            }
        }
    }

    /** Seeds the defaults when nothing is stored yet; the repository decides. */
    fun ensureDefaults(names: DefaultNames) {
        viewModelScope.launch {
            repository.ensureDefaults(names.types, names.groups, names.scheduleName)
        }
    }

    /** Moves the clock to now and plans the alarms again. */
    fun refreshNow() {
        _now.value = Clock.System.now()
        viewModelScope.launch {
            runCatching { container.scheduler.reschedule() }
                .onSuccess { _upcoming.value = it }
                .onFailure { Log.e(TAG, "Reschedule failed", it) }
        }
    }

    /** Adds an ICS feed from a link and syncs it in the background. */
    fun addIcsFeed(name: String, url: String) {
        container.appScope.launch {
            runCatching {
                val id = repository.addFeed(FeedKind.ICS, url, name, LINK_FEED_COLOR)
                val feed = repository.currentFeeds().first { it.id == id }
                container.calendarSync.sync(feed)
            }.onFailure { Log.e(TAG, "Adding feed failed", it) }
        }
    }

    fun setAlarmEnabled(id: Long, enabled: Boolean) {
        viewModelScope.launch { repository.setAlarmEnabled(id, enabled) }
    }

    fun deleteAlarm(id: Long) {
        viewModelScope.launch { repository.deleteAlarm(id) }
    }

    /** Brings a deleted alarm back (undo), as a new row. */
    fun restoreAlarm(alarm: Alarm) {
        viewModelScope.launch { repository.saveAlarm(alarm.copy(id = 0L)) }
    }

    /** The shift type [scheduleId] has on [date] in [snapshot], if any. */
    fun shiftTypeOn(snapshot: Snapshot, scheduleId: Long, date: LocalDate): ShiftType? =
        container.calculator.shiftTypeOn(snapshot, scheduleId, date)

    private companion object {
        const val TAG = "WakeverViewModel"
    }
}
