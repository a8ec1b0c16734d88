/*
 * Links calendars and turns their events into schedules. CalendarsScreen lists linked feeds from
 * the repository and asks for READ_CALENDAR. It reads device calendars from the calendar provider
 * on the IO dispatcher, then adds ICS links or device calendars as feeds and syncs each new feed
 * right after it is added. FeedRow shows one feed's sync status and deletes it.
 * ScheduleCalendarScreen keeps one schedule's chosen feeds and title rules in local state until
 * Save writes or deletes the source. Writes run in the container's app scope, so they continue
 * after the screen closes.
 */
package sh.wickedly.wakever.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.CalendarContract.Calendars
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.wickedly.wakever.R
import sh.wickedly.wakever.calendar.CalendarFeed
import sh.wickedly.wakever.calendar.CalendarRule
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.container
import sh.wickedly.wakever.ui.LINK_FEED_COLOR
import sh.wickedly.wakever.ui.components.BackTopBar
import sh.wickedly.wakever.ui.components.BlockLabel
import sh.wickedly.wakever.ui.components.FlatRow
import sh.wickedly.wakever.ui.components.SectionCard
import sh.wickedly.wakever.ui.screens.ComposableSingletonsCalendarScreens as L

/** Linked calendars: ICS links and device calendars. */
@Composable
fun CalendarsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = context.container
    val repository = container.repository
    val feeds by repository.feeds.collectAsStateWithLifecycle(emptyList())
    // The permission is checked only on first composition. After that only the launcher's result
    // changes it, so a grant or revoke made in system settings while this screen is shown is not
    // noticed.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PERMISSION_GRANTED)
    }
    // The result callback stores the grant outcome, and that value is the key that restarts
    // produceState below.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on granted, so the provider is read only once permission exists, and off the main
    // thread. Until then the list stays empty.
    val device by produceState(emptyList<Triple<String, String, Long>>(), granted) {
        if (granted) value = withContext(Dispatchers.IO) { deviceCalendars(context) }
    }
    var adding by remember { mutableStateOf(false) }

    // Added and synced in the app's scope, so leaving the screen doesn't stop the first sync.
    fun add(kind: FeedKind, ref: String, name: String, color: Long) {
        container.appScope.launch {
            // addFeed returns the new feed's id. The stored feed is then looked up by that id in
            // currentFeeds and passed to sync.
            val id = repository.addFeed(kind, ref, name, color)
            container.calendarSync.sync(repository.currentFeeds().first { it.id == id })
        }
    }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.calendars), onBack) {
                // The sync-all action also runs in the app scope, so leaving the screen does not
                // cancel it.
                IconButton(
                    onClick = { container.appScope.launch { container.calendarSync.syncAll() } },
                    content = L.syncNowIcon,
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            BlockLabel(stringResource(R.string.calendars_links))
            if (feeds.isEmpty()) SectionCard(Modifier.padding(horizontal = 20.dp), content = L.noneLinkedText)
            // Feeds are split by kind between the links section here and the device section below.
            feeds.filter { it.kind == FeedKind.ICS }.forEach { FeedRow(it) }
            TextButton(onClick = { adding = true }, Modifier.padding(horizontal = 8.dp), content = L.addLinkText)

            BlockLabel(stringResource(R.string.calendars_device))
            feeds.filter { it.kind == FeedKind.DEVICE }.forEach { FeedRow(it) }
            // Without permission, only the hint and a request button show; the device list stays
            // empty until permission is granted.
            if (!granted) {
                Text(stringResource(R.string.calendar_permission_hint), Modifier.padding(horizontal = 20.dp))
                Button(
                    onClick = { launcher.launch(Manifest.permission.READ_CALENDAR) },
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    content = L.allowText,
                )
            } else if (device.isEmpty()) {
                // This text only shows when permission is granted but the provider returned no
                // calendars, or could not be read.
                Text(stringResource(R.string.calendar_device_none), Modifier.padding(horizontal = 20.dp))
            }
            // Device calendars not linked yet; a tap links one.
            device.filter { (ref) -> feeds.none { it.kind == FeedKind.DEVICE && it.ref == ref } }.forEach { (ref, name, color) ->
                FlatRow(name, onClick = { add(FeedKind.DEVICE, ref, name, color) })
            }
        }
    }

    // name and url are remembered inside this branch, so closing the dialog drops them and
    // reopening it starts with empty fields.
    if (adding) {
        var name by remember { mutableStateOf("") }
        var url by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = L.addLinkTitle,
            text = {
                Column {
                    Text(stringResource(R.string.calendar_link_hint))
                    OutlinedTextField(name, { name = it }, label = L.nameLabel, singleLine = true)
                    // Confirm is enabled only when both fields have non-blank text. Both values
                    // are trimmed before add, and every link gets LINK_FEED_COLOR.
                    OutlinedTextField(url, { url = it }, label = L.linkLabel, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        add(FeedKind.ICS, url.trim(), name.trim(), LINK_FEED_COLOR)
                        adding = false
                    },
                    enabled = name.isNotBlank() && url.isNotBlank(),
                    content = L.addText,
                )
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = L.cancelText) },
        )
    }
}

/** A linked feed: its name, how its last sync went, and delete. */
@Composable
private fun FeedRow(feed: CalendarFeed) {
    val container = LocalContext.current.container
    // An error takes priority over the last sync time, so a feed that once synced but then failed
    // shows the error. lastSyncMs is read as epoch milliseconds and formatted as a medium date and
    // short time in the default locale.
    val status = when {
        feed.lastError != null -> stringResource(R.string.calendar_sync_error) + ": " + feed.lastError
        feed.lastSyncMs != null -> stringResource(R.string.calendar_synced) + " " +
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(feed.lastSyncMs))
        else -> stringResource(R.string.calendar_not_synced)
    }
    // Delete runs in the app scope, so it finishes even if the screen closes right away.
    FlatRow(
        feed.name,
        subtitle = status,
        trailing = {
            IconButton(
                onClick = { container.appScope.launch { container.repository.deleteFeed(feed.id) } },
                content = L.deleteFeedIcon,
            )
        },
    )
}

/** Builds schedule [scheduleId] from calendar events by rules. */
@Composable
fun ScheduleCalendarScreen(scheduleId: Long, onBack: () -> Unit) {
    val container = LocalContext.current.container
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle(null)
    // The snapshot starts as null, and the content returns early until it arrives, so meanwhile
    // only the top bar shows.
    Scaffold(topBar = { BackTopBar(stringResource(R.string.schedule_from_calendar), onBack) }) { padding ->
        val s = snapshot ?: return@Scaffold
        // Edited here from the stored source; written on save.
        val source = s.calendarSources[scheduleId]
        // Both values are seeded from the stored source in the first composition that has a
        // snapshot. remember has no key, so later snapshot changes do not overwrite unsaved edits.
        // A schedule with no source starts with no feeds and no rules.
        var feedIds by remember { mutableStateOf(source?.first.orEmpty()) }
        // A snapshot state list, so replacing or removing an element by index recomposes the rule
        // rows.
        val rules = remember { source?.second.orEmpty().toMutableStateList() }
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            BlockLabel(stringResource(R.string.calendar_which))
            if (s.feeds.isEmpty()) SectionCard(Modifier.padding(horizontal = 20.dp), content = L.noneLinkedText)
            // The checkbox has no handler of its own; tapping the row toggles the feed. For
            // example, with feeds 1 and 3 chosen, tapping feed 3 leaves only 1.
            s.feeds.forEach { feed ->
                val on = feed.id in feedIds
                FlatRow(
                    feed.name,
                    trailing = { Checkbox(on, onCheckedChange = null) },
                    onClick = { feedIds = if (on) feedIds - feed.id else feedIds + feed.id },
                )
            }
            BlockLabel(stringResource(R.string.calendar_rules))
            Text(stringResource(R.string.calendar_rules_hint), Modifier.padding(horizontal = 20.dp))
            // A rule is edited by replacing its element at index i with a modified copy. Removing
            // by index shifts the later rules down one place.
            rules.forEachIndexed { i, rule ->
                Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            rule.match,
                            { rules[i] = rule.copy(match = it) },
                            Modifier.weight(1f),
                            label = L.titleContainsLabel,
                            singleLine = true,
                        )
                        IconButton(onClick = { rules.removeAt(i) }, content = L.deleteRuleIcon)
                    }
                    // A rule holds a single shift type id, so picking a chip replaces the rule's
                    // previous choice. The row scrolls sideways when the types do not fit.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        s.shiftTypes.values.forEach { type ->
                            FilterChip(
                                rule.shiftTypeId == type.id,
                                { rules[i] = rule.copy(shiftTypeId = type.id) },
                                label = { Text(type.name) },
                                modifier = Modifier.padding(end = 8.dp),
                            )
                        }
                    }
                }
            }
            // A new rule starts with an empty match and the first shift type. The button is
            // disabled when there are no shift types, so keys.first() is never called on an empty
            // map.
            TextButton(
                onClick = { rules += CalendarRule("", s.shiftTypes.keys.first()) },
                Modifier.padding(horizontal = 8.dp),
                enabled = s.shiftTypes.isNotEmpty(),
                content = L.addRuleText,
            )
            // Rules with blank match text are dropped on save. If no feed is chosen and no rule is
            // left, the source is deleted instead of being stored empty. onBack runs at once,
            // without waiting for the write.
            Button(
                onClick = {
                    val kept = rules.filter { it.match.isNotBlank() }
                    container.appScope.launch {
                        if (feedIds.isEmpty() && kept.isEmpty()) container.repository.deleteCalendarSource(scheduleId)
                        else container.repository.setCalendarSource(scheduleId, feedIds, kept)
                    }
                    onBack()
                },
                Modifier.padding(20.dp),
                content = L.saveText,
            )
        }
    }
}

/** The calendars the calendar provider has (id as a feed's ref, name, colour); none when it can't be read. */
private fun deviceCalendars(context: Context): List<Triple<String, String, Long>> = runCatching {
    // Columns are read by their position in the projection, and ids become strings used as a
    // feed's ref. The colour int is widened and masked with 0xFFFFFFFF, so a negative ARGB int
    // becomes its unsigned value instead of being sign-extended. A null cursor or any thrown
    // exception, such as a missing permission, gives an empty list.
    context.contentResolver.query(
        Calendars.CONTENT_URI,
        arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR),
        null, null, null,
    )?.use { c ->
        buildList { while (c.moveToNext()) add(Triple(c.getLong(0).toString(), c.getString(1).orEmpty(), c.getInt(2).toLong() and 0xFFFFFFFFL)) }
    }
}.getOrNull().orEmpty()
