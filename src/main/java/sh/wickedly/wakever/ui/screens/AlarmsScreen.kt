/*
 * Renders the alarms tab and its pieces. AlarmsScreen reads the view model's snapshot and upcoming
 * occurrences, pairs each alarm with its first upcoming entry, and lays the alarms out as one
 * block per group followed by a block of alarms without a known group. AlarmCard draws a single
 * alarm from the values it is given, and barColorFor derives an edge colour from a shift alarm's
 * shift types. deleteAlarm removes an alarm through the view model first and then offers an undo
 * that restores the same captured Alarm value.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.toJavaLocalDate
import sh.wickedly.wakever.R
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.ui.WakeverViewModel
import sh.wickedly.wakever.ui.components.AddButton
import sh.wickedly.wakever.ui.components.BlockLabel

/**
 * The alarms tab: alarms by group (ungrouped ones last), each swipeable to delete with undo,
 * and a "+" that opens a new alarm. [onEdit] gets an alarm id, 0 for a new one.
 */
@Composable
fun AlarmsScreen(vm: WakeverViewModel, onEdit: (Long) -> Unit) {
    // Both flows are collected only while the lifecycle is at least started. The snapshot can be
    // null before its first value, and the checks on s below treat that as still loading.
    val snapshot by vm.snapshot.collectAsStateWithLifecycle()
    val upcoming by vm.upcoming.collectAsStateWithLifecycle()
    // The host and scope are remembered so they survive recomposition. The scope is cancelled when
    // this composable leaves the composition, which also ends any pending undo coroutine started
    // by deleteAlarm.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Strings are resolved here, inside composition, because deleteAlarm runs outside it and
    // cannot call stringResource.
    val deletedText = stringResource(R.string.alarm_deleted)
    val undoText = stringResource(R.string.undo)
    // Copied into a plain local so the null checks below can smart-cast; a delegated property
    // cannot be smart-cast.
    val s = snapshot
    val alarms = s?.alarms.orEmpty()
    // Each alarm gets the first entry in upcoming with its id, or null if there is none. For
    // example, with upcoming [A 06:00, B 07:00, A 08:00], alarm A maps to its 06:00 entry and B to
    // 07:00. Every alarm scans the whole list, so the cost is alarms times occurrences.
    val nextById: Map<Long, Occurrence?> = alarms.associate { a -> a.id to upcoming.firstOrNull { it.alarmId == a.id } }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.tab_alarms),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                )
                AddButton(onClick = { onEdit(0L) })
            }
            // Only shown once a snapshot exists, so the empty-state text does not appear while
            // data is still loading.
            if (s != null && alarms.isEmpty()) {
                Column(Modifier.padding(20.dp)) {
                    Text(stringResource(R.string.no_alarms_title), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.no_alarms_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (s != null) {
                // One block per group, then the alarms in no (or an unknown) group.
                val blocks = s.groups.values.map { it to alarms.filter { a -> a.groupId == it.id } } +
                    listOf(null to alarms.filter { a -> a.groupId == null || a.groupId !in s.groups })
                // As an example, with groups {1: Work, 2: Home} and alarms whose groupId is 1,
                // null and 9, the list shows the Work label and its alarm, skips Home, and then
                // shows an unlabelled block with the null and 9 alarms.
                LazyColumn(Modifier.fillMaxSize()) {
                    for ((group, items) in blocks) {
                        // A block with no alarms adds no rows at all, so an empty group gets no
                        // label either.
                        if (items.isEmpty()) continue
                        // Only the trailing ungrouped block has a null group, so it is drawn
                        // without a label.
                        if (group != null) item { BlockLabel(group.name) }
                        // A separate content object is built per block around that block's items.
                        // The items call below passes indices 0 until items.size of this block,
                        // together with the LazyItemScope as this.
                        val content = AlarmItemContent(
                            items = items,
                            vm = vm,
                            scope = scope,
                            deletedText = deletedText,
                            undoText = undoText,
                            snackbar = snackbar,
                            nextById = nextById,
                            shiftTypes = s.shiftTypes,
                            group = group,
                            onEdit = onEdit,
                        )
                        // Called through its own invoke: the class is not a valid itemContent
                        // value at run time (no Function4 bridge once composable).
                        items(
                            count = items.size,
                            contentType = ItemTypeAt(AlarmItemDefaultContentType, items),
                        ) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * One alarm in the list: its next time, label and day, an on/off switch and a delete action.
 * [shiftColor] marks the card's edge; [groupOn] false dims the card (its group is off).
 */
@Composable
fun AlarmCard(
    alarm: Alarm,
    nextOccurrence: Occurrence?,
    shiftColor: Color?,
    groupOn: Boolean,
    vm: WakeverViewModel,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card is drawn at half opacity when either the alarm or its group is off. Alpha only
    // changes drawing, so the card stays clickable and the switch still works while dimmed.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .alpha(if (groupOn && alarm.enabled) 1f else 0.5f),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The IntrinsicSize.Min height gives the row a bounded height taken from its children, so
        // the edge Box's fillMaxHeight matches the card's content instead of growing without
        // limit.
        Row(
            Modifier.clickable(onClick = onClick).height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When shiftColor is null the Box is transparent but still takes its 6 dp. This keeps
            // cards with and without a colour aligned.
            Box(
                Modifier
                    .width(6.dp)
                    .fillMaxHeight()
                    .background(shiftColor ?: Color.Transparent),
            )
            Column(
                Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The time is shown as zero-padded hour and minute, so 7:05 shows as 07:05. With
                // no next occurrence, the short no-alarm text shows instead.
                val time = nextOccurrence?.localDateTime?.time
                Text(
                    time?.let { "%02d:%02d".format(it.hour, it.minute) } ?: stringResource(R.string.no_alarm_short),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // A blank label, including one of only whitespace, falls back to the name of the
                // trigger's kind from kindOf.
                Text(
                    alarm.label.ifBlank { stringResource(kindOf(alarm.trigger)) },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The date line is left out entirely when there is no next occurrence. The EEE d
                // MMM pattern uses the default locale, so it gives something like Mon 3 Mar.
                nextOccurrence?.let {
                    Text(
                        stringResource(
                            R.string.next_time_on,
                            it.localDateTime.date.toJavaLocalDate().format(DateTimeFormatter.ofPattern("EEE d MMM")),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The checked state comes only from alarm.enabled. Toggling the switch just calls the
            // view model, so the switch moves once new alarm data is passed in.
            Switch(
                checked = alarm.enabled,
                onCheckedChange = { vm.setAlarmEnabled(alarm.id, it) },
            )
            // The card does not delete anything itself; the tap is only reported through onDelete.
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
            }
            Spacer(Modifier.width(4.dp))
        }
    }
}

/**
 * The when expression has no else branch, so it must cover every AlarmTrigger subtype; adding a
 * subtype stops compilation here until it gets a string.
 */
private fun kindOf(trigger: AlarmTrigger): Int = when (trigger) {
    is AlarmTrigger.Fixed -> R.string.kind_fixed
    is AlarmTrigger.Once -> R.string.kind_once
    is AlarmTrigger.Shift -> R.string.kind_shift
    is AlarmTrigger.Calendar -> R.string.kind_calendar
}

/**
 * The colour of the card's edge: a shift alarm's first chosen shift type, or none (also for a
 * shift alarm on every work shift).
 */
fun barColorFor(alarm: Alarm, shiftTypes: Map<Long, ShiftType?>): Color? {
    // Any trigger other than Shift has no edge colour.
    val trigger = alarm.trigger as? AlarmTrigger.Shift ?: return null
    // The colour comes from the first listed id that has a non-null entry in shiftTypes; ids
    // missing from the map or mapped to null are skipped. For example, ids [4, 2], where 4 is
    // absent and 2 is Night, give Night's colour.
    val type = trigger.shiftTypeIds.firstNotNullOfOrNull { shiftTypes[it] } ?: return null
    // colorArgb is narrowed with toInt, which keeps its low 32 bits as the packed ARGB int that
    // Color expects. An opaque value such as 0xFF2196F3 becomes a negative Int but is still the
    // same colour.
    return Color(type.colorArgb.toInt())
}

/** Deletes [alarm] and offers an undo on [snackbar] that brings it back. */
fun deleteAlarm(
    vm: WakeverViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    deletedText: String,
    undoText: String,
    alarm: Alarm,
) {
    // The alarm is deleted before the snackbar shows, so the list updates at once and undo must
    // re-add the alarm from the captured value.
    vm.deleteAlarm(alarm.id)
    scope.launch {
        // Any snackbar still showing is dismissed so the newest deletion shows straight away. The
        // earlier snackbar's showSnackbar then returns Dismissed, so its alarm can no longer be
        // restored.
        snackbar.currentSnackbarData?.dismiss()
        // This suspends until the snackbar times out, is dismissed or its action is tapped. If the
        // scope is cancelled first, for example when the screen leaves composition, no restore
        // happens.
        val result = snackbar.showSnackbar(deletedText, actionLabel = undoText, duration = SnackbarDuration.Short)
        // The whole Alarm captured before deletion is handed back, not just its id.
        if (result == SnackbarResult.ActionPerformed) vm.restoreAlarm(alarm)
    }
}
