package sh.wickedly.wakever.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R
import sh.wickedly.wakever.ui.components.BackTopBar

/** Linked calendars: ICS links and device calendars. */
@Composable
fun CalendarsScreen(onBack: () -> Unit) {
    // Content: issue "calendars"
    BackTopBar(stringResource(R.string.calendars), onBack)
}

/** Builds schedule [scheduleId] from calendar events by rules. */
@Composable
fun ScheduleCalendarScreen(scheduleId: Long, onBack: () -> Unit) {
    // Content: issue "calendars"
    BackTopBar(stringResource(R.string.schedule_from_calendar), onBack)
}
