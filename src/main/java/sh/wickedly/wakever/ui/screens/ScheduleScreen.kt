package sh.wickedly.wakever.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import sh.wickedly.wakever.ui.WakeverViewModel

/**
 * The schedule tab: the primary schedule's month as a grid of days, each with its shift type,
 * and previous / next month.
 */
@Composable
fun ScheduleScreen(vm: WakeverViewModel) {
    val snapshot by vm.snapshot.collectAsStateWithLifecycle()
    val now by vm.now.collectAsStateWithLifecycle()
    val today = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Months away from today's month, so it survives recreation as a plain Int.
    var offset by rememberSaveable { mutableIntStateOf(0) }
    val first = LocalDate(today.year, today.month, 1).plus(DatePeriod(months = offset))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        val s = snapshot
        val scheduleId = s?.let { it.settings.primaryScheduleId?.takeIf { id -> id in it.schedules } ?: it.schedules.keys.firstOrNull() }
        Text(
            s?.schedules?.get(scheduleId)?.name ?: stringResource(R.string.tab_schedule),
            Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { offset-- }, content = ComposableSingletonsScheduleScreen.`lambda$_969939694`)
            Text(
                first.toJavaLocalDate().let {
                    "${it.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())} ${it.year}"
                },
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = { offset++ }, content = ComposableSingletonsScheduleScreen.`lambda$986997385`)
        }
        if (s == null) return@Column
        if (scheduleId == null) {
            Text(
                stringResource(R.string.no_schedule_yet),
                Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@Column
        }
        MonthGrid(vm, s, scheduleId, first, today)
    }
}

/** Weeks from Monday; days outside the month stay empty. */
@Composable
private fun MonthGrid(vm: WakeverViewModel, snapshot: Snapshot, scheduleId: Long, first: LocalDate, today: LocalDate) {
    Row(Modifier.fillMaxWidth()) {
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
    var weekStart = first.minus(DatePeriod(days = first.dayOfWeek.isoDayNumber - 1))
    while (weekStart < next) {
        Row(Modifier.fillMaxWidth()) {
            for (i in 0 until 7) {
                val date = weekStart.plus(DatePeriod(days = i))
                Box(Modifier.weight(1f).aspectRatio(0.8f).padding(2.dp)) {
                    if (date >= first && date < next) DayCell(vm, snapshot, scheduleId, date, date == today)
                }
            }
        }
        weekStart = weekStart.plus(DatePeriod(days = 7))
    }
}

@Composable
private fun DayCell(vm: WakeverViewModel, snapshot: Snapshot, scheduleId: Long, date: LocalDate, isToday: Boolean) {
    val type = vm.shiftTypeOn(snapshot, scheduleId, date)
    val color = type?.let { Color(it.colorArgb.toInt()) }
    Column(
        Modifier
            .fillMaxSize()
            .background(
                color?.copy(alpha = 0.35f) ?: MaterialTheme.colorScheme.surfaceContainer,
                RoundedCornerShape(8.dp),
            )
            .padding(4.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            date.day.toString(),
            color = if (isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            type?.name.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
