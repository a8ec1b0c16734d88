/*
 * Month calendar of one schedule taken from the view model's snapshot. ScheduleScreen chooses the
 * schedule and draws the header, menu and dialogs. MonthGrid lays out Monday-first weeks of
 * DayCells, each tinted by the shift type vm.shiftTypeOn gives for that date. Every write goes
 * through the remembered store lambda, while the screen holds only UI state (month offset, chosen
 * schedule, open dialog, paint brush) and redraws from the next snapshot. Taps on days do nothing
 * outside paint mode, where they set or clear a manual day. RhythmDialog edits a local CycleSource
 * and returns it only on Save.
 */
package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toLocalDateTime
import sh.wickedly.wakever.R
import sh.wickedly.wakever.data.Snapshot
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.CycleSource
import sh.wickedly.wakever.schedule.TimeOverride
import sh.wickedly.wakever.ui.Routes
import sh.wickedly.wakever.ui.WakeverViewModel
import sh.wickedly.wakever.ui.components.ComposableSingletonsCommon
import sh.wickedly.wakever.ui.components.ConfirmDialog
import sh.wickedly.wakever.ui.components.DateDialog
import sh.wickedly.wakever.ui.components.FlatRow

/**
 * The schedule tab: the primary schedule's month as a grid of days, each with its shift type,
 * and previous / next month.
 * The menu manages schedules; paint mode and the rhythm dialog change the days.
 */
@Composable
fun ScheduleScreen(vm: WakeverViewModel, onOpen: (String) -> Unit) {
    val snapshot by vm.snapshot.collectAsStateWithLifecycle()
    val now by vm.now.collectAsStateWithLifecycle()
    // The date in the device's current time zone; it marks today's cell and is the base of the
    // month offset.
    val today = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Months away from today's month, so it survives recreation as a plain Int.
    var offset by rememberSaveable { mutableIntStateOf(0) }
    // Day 1 of today's month moved by `offset` months: in month 3, offset -2 gives day 1 of month
    // 1, and in month 12, offset 1 gives day 1 of month 1 of the next year. Starting on day 1
    // means adding months never has to clamp the day.
    val first = LocalDate(today.year, today.month, 1).plus(DatePeriod(months = offset))
    // Each write below is passed as a block to `store`; the calls inside it (createSchedule,
    // setManualDay, saveCycle and so on) are made on the block's receiver.
    val store = rememberStore()
    // The schedule picked in the menu; null = the primary one.
    var chosen by rememberSaveable { mutableStateOf<Long?>(null) }
    // Plain remember, unlike `offset` and `chosen`, so an open name or delete dialog is not
    // restored after recreation.
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    var menu by remember { mutableStateOf(false) }
    var painting by remember { mutableStateOf(false) }
    // The shift type painted; null = the eraser.
    var brush by remember { mutableStateOf<Long?>(null) }
    var rhythm by remember { mutableStateOf<CycleSource?>(null) }
    // Own times given to the days painted; null = the shift type's.
    var own by remember { mutableStateOf<TimeOverride?>(null) }
    // Shared by the name and delete dialogs as both their dismiss action and their first step on
    // confirm.
    val close = { dialog = null }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        val s = snapshot
        // Fallback order: the chosen id if that schedule still exists, then the primary id if it
        // exists, then the first key of the map. The result is null with no snapshot yet or no
        // schedules. A chosen id that no longer exists falls back without being reset.
        val scheduleId = s?.let { chosen?.takeIf { id -> id in it.schedules } ?: it.settings.primaryScheduleId?.takeIf { id -> id in it.schedules } ?: it.schedules.keys.firstOrNull() }
        Text(
            s?.schedules?.get(scheduleId)?.name ?: stringResource(R.string.tab_schedule),
            Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { offset-- }, content = ComposableSingletonsScheduleScreen.previousIcon)
            // The month name in its standalone full form for the default locale, followed by the
            // year.
            Text(
                first.toJavaLocalDate().let {
                    "${it.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())} ${it.year}"
                },
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = { offset++ }, content = ComposableSingletonsScheduleScreen.nextIcon)
            Box {
                IconButton(onClick = { menu = true }, content = ComposableSingletonsScheduleScreen.moreIcon)
                // Wraps each menu action so the menu closes first.
                fun pick(action: () -> Unit): () -> Unit = { menu = false; action() }
                DropdownMenu(menu, { menu = false }) {
                    // Lists every schedule but the one shown; picking one makes it `chosen`, so
                    // the grid switches to it.
                    s?.schedules?.values?.filter { it.id != scheduleId }?.forEach {
                        DropdownMenuItem({ Text(it.name) }, pick { chosen = it.id })
                    }
                    DropdownMenuItem(ComposableSingletonsScheduleScreen.newScheduleText, pick { dialog = Dialog.NEW })
                    DropdownMenuItem(ComposableSingletonsScheduleScreen.manageShiftTypesText, pick { onOpen(Routes.SHIFT_TYPES) })
                    if (scheduleId != null) {
                        DropdownMenuItem(ComposableSingletonsScheduleScreen.renameText, pick { dialog = Dialog.RENAME })
                        // Shown only when the schedule on screen is not already primary; it writes
                        // the settings' primaryScheduleId.
                        if (scheduleId != s.settings.primaryScheduleId) {
                            DropdownMenuItem(
                                ComposableSingletonsScheduleScreen.makePrimaryText,
                                pick { store { updateSettings { it.copy(primaryScheduleId = scheduleId) } } },
                            )
                        }
                        DropdownMenuItem(ComposableSingletonsScheduleScreen.deleteText, pick { dialog = Dialog.DELETE })
                        DropdownMenuItem(
                            ComposableSingletonsScheduleScreen.fromCalendarText,
                            pick { onOpen(Routes.scheduleCalendar(scheduleId)) },
                        )
                    }
                }
            }
        }
        // Placed before the null checks so the dialog can open from the empty state below as well.
        // The id that createSchedule returns becomes `chosen`, so the new schedule is shown at
        // once.
        if (dialog == Dialog.NEW) {
            NameDialog(ComposableSingletonsScheduleScreen.newScheduleText, "", close) { name ->
                close()
                store { createSchedule(name).let { chosen = it } }
            }
        }
        // Until the first snapshot arrives, only the header and menu are drawn.
        if (s == null) return@Column
        if (scheduleId == null) {
            Text(
                stringResource(R.string.no_schedule_yet),
                Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton({ dialog = Dialog.NEW }, content = ComposableSingletonsScheduleScreen.newScheduleButtonText)
            return@Column
        }
        // Safe lookup: scheduleId was taken from this map's keys above.
        val schedule = s.schedules.getValue(scheduleId)
        // Outside paint mode a tap is ignored. With a brush, the day gets that shift type and the
        // own times if set; with the eraser (null brush), the manual entry for the day is cleared.
        MonthGrid(vm, s, scheduleId, first, today) { date ->
            val b = brush
            val times = own
            when {
                !painting -> {}
                b != null -> store { setManualDay(scheduleId, date, b, times) }
                else -> store { clearManualDay(scheduleId, date) }
            }
        }
        if (painting) {
            Text(stringResource(R.string.paint_hint), Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
            // The none button of the palette acts as the eraser.
            Palette(s.shiftTypes.values, brush, { brush = it }) { Text(stringResource(R.string.paint_clear)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.has_times), Modifier.weight(1f))
                // Turning own times on seeds them from the brush's shift type start and end; both
                // are null for the eraser or a missing type. Turning them off goes back to the
                // type's own times. A later brush change does not reseed them.
                Switch(own != null, { on -> own = if (on) s.shiftTypes[brush].let { TimeOverride(it?.shiftStart, it?.shiftEnd) } else null })
            }
            // Each edit replaces the whole override with the new start and end.
            own?.let { t -> TimeRows(t.start, t.end) { a, b -> own = TimeOverride(a, b) } }
            TextButton({ painting = false }, content = ComposableSingletonsScheduleScreen.doneText)
        } else {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Entering paint mode selects the first shift type, or the eraser when there are
                // none; own times from the last session are kept.
                OutlinedButton(
                    { painting = true; brush = s.shiftTypes.keys.firstOrNull() },
                    Modifier.weight(1f),
                    content = ComposableSingletonsScheduleScreen.paintModeText,
                )
                OutlinedButton(
                    // The last rhythm is the one that wins; without one, a week from today.
                    { rhythm = schedule.sources.lastOrNull() ?: CycleSource(0L, today, List(7) { null }) },
                    Modifier.weight(1f),
                    content = ComposableSingletonsScheduleScreen.rhythmText,
                )
            }
        }
        // The dialog closes before the write on Save and on Remove, and on dismiss.
        rhythm?.let { cycle ->
            RhythmDialog(cycle, s.shiftTypes, { rhythm = null }, { rhythm = null; store { deleteCycle(cycle.id) } }) {
                rhythm = null
                store { saveCycle(scheduleId, it) }
            }
        }
        when (dialog) {
            Dialog.RENAME -> NameDialog(ComposableSingletonsScheduleScreen.renameText, schedule.name, close) {
                close()
                store { renameSchedule(scheduleId, it) }
            }
            // `chosen` is reset so the fallback above picks the primary or first remaining
            // schedule.
            Dialog.DELETE -> ConfirmDialog(stringResource(R.string.delete), schedule.name, {
                close()
                chosen = null
                store { deleteSchedule(scheduleId) }
            }, close)
            else -> {}
        }
    }
}

/** Weeks from Monday; days outside the month stay empty. */
@Composable
private fun MonthGrid(vm: WakeverViewModel, snapshot: Snapshot, scheduleId: Long, first: LocalDate, today: LocalDate, onDay: (LocalDate) -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        // Weekday headers from Monday to Sunday. Their ISO numbers (1 to 7) map to java.time days
        // to get localized short names.
        DayOfWeek.entries.forEach { day ->
            Text(
                java.time.DayOfWeek.of(day.isoDayNumber).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    val next = first.plus(DatePeriod(months = 1))
    // Steps back to the Monday on or before day 1. isoDayNumber runs from 1 for Monday to 7 for
    // Sunday, so a month starting on a Wednesday (3) begins the grid 2 days earlier.
    var weekStart = first.minus(DatePeriod(days = first.dayOfWeek.isoDayNumber - 1))
    // One row per week until the start passes the month's end: a 28-day month starting on a Monday
    // gives 4 rows, and a 31-day month starting on a Sunday gives 6.
    while (weekStart < next) {
        Row(Modifier.fillMaxWidth()) {
            for (i in 0 until 7) {
                val date = weekStart.plus(DatePeriod(days = i))
                // Every slot keeps its Box, so the columns stay aligned; a width-to-height ratio
                // of 0.8 makes cells taller than wide.
                Box(Modifier.weight(1f).aspectRatio(0.8f).padding(2.dp)) {
                    if (date >= first && date < next) DayCell(vm, snapshot, scheduleId, date, date == today) { onDay(date) }
                }
            }
        }
        weekStart = weekStart.plus(DatePeriod(days = 7))
    }
}

@Composable
private fun DayCell(vm: WakeverViewModel, snapshot: Snapshot, scheduleId: Long, date: LocalDate, isToday: Boolean, onClick: () -> Unit) {
    // A null type leaves the cell on the default surface color and an empty label.
    val type = vm.shiftTypeOn(snapshot, scheduleId, date)
    // toInt() gives the packed ARGB Int that Color(Int) takes.
    val color = type?.let { Color(it.colorArgb.toInt()) }
    Column(
        Modifier
            .fillMaxSize()
            .background(
                color?.copy(alpha = 0.35f) ?: MaterialTheme.colorScheme.surfaceContainer,
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            date.day.toString(),
            color = if (isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // The type name stays on one line and is cut at the cell edge.
        Text(
            type?.name.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Which dialog the schedule menu has open; at most one at a time.
 */
private enum class Dialog { NEW, RENAME, DELETE }

/** The shift types to pick from, and [none] for no type. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Palette(types: Collection<ShiftType>, pick: Long?, onPick: (Long?) -> Unit, none: @Composable RowScope.() -> Unit) {
    // One chip per shift type, selected when its id equals `pick`. The none button is filled when
    // `pick` is null and outlined otherwise.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        types.forEach { t ->
            FilterChip(pick == t.id, { onPick(t.id) }, { Text(t.name) }, leadingIcon = { Swatch(t.colorArgb) })
        }
        if (pick == null) Button({ onPick(null) }, content = none) else OutlinedButton({ onPick(null) }, content = none)
    }
}

@Composable
private fun NameDialog(title: @Composable () -> Unit, initial: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // `initial` is read only when the dialog enters composition. Since the dialog is shown
    // conditionally, each opening starts again from it.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = { OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.name)) }, singleLine = true) },
        confirmButton = { TextButton({ onOk(name.trim()) }, enabled = name.isNotBlank(), content = ComposableSingletonsCommon.timeOkText) },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsScheduleScreen.nameCancelText) },
    )
}

/** Edits a rhythm: its first day, its length and the shift type (or none) of each day. */
@Composable
private fun RhythmDialog(initial: CycleSource, types: Map<Long, ShiftType>, onDismiss: () -> Unit, onRemove: () -> Unit, onSave: (CycleSource) -> Unit) {
    // A local copy; nothing is written until Save hands it back.
    var cycle by remember { mutableStateOf(initial) }
    // The type that tapped day rows are set to; it starts at the first type, and null means no
    // statement.
    var pick by remember { mutableStateOf(types.keys.firstOrNull()) }
    var picking by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsScheduleScreen.setCycleTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.cycle_explain), style = MaterialTheme.typography.bodySmall)
                FlatRow(stringResource(R.string.cycle_start), subtitle = cycle.anchor.toString(), onClick = { picking = true })
                NumberField(R.string.cycle_length, cycle.pattern.size) { n ->
                    cycle = cycle.copy(pattern = List(n.coerceIn(1, 56)) { cycle.pattern.getOrNull(it) })
                }
                Palette(types.values, pick, { pick = it }, ComposableSingletonsScheduleScreen.noStatementText)
                cycle.pattern.forEachIndexed { i, id ->
                    FlatRow(
                        stringResource(R.string.cycle_day, i + 1),
                        subtitle = types[id]?.name ?: stringResource(R.string.cycle_no_statement),
                        onClick = { cycle = cycle.copy(pattern = cycle.pattern.toMutableList().also { it[i] = pick }) },
                    )
                }
            }
        },
        confirmButton = { TextButton({ onSave(cycle) }, content = ComposableSingletonsScheduleScreen.saveText) },
        dismissButton = {
            Row {
                // Remove is offered only for a stored rhythm, whose id is not 0.
                if (initial.id != 0L) TextButton(onRemove, content = ComposableSingletonsScheduleScreen.removeCycleText)
                TextButton(onDismiss, content = ComposableSingletonsScheduleScreen.cycleCancelText)
            }
        },
    )
    // A null date closes the picker and leaves the anchor unchanged.
    if (picking) DateDialog(cycle.anchor, { picking = false }) { d -> d?.let { cycle = cycle.copy(anchor = it) }; picking = false }
}
