package sh.wickedly.wakever.data

import sh.wickedly.wakever.calendar.CalendarFeed
import sh.wickedly.wakever.calendar.CalendarRule
import sh.wickedly.wakever.db.Alarm_override
import sh.wickedly.wakever.db.Calendar_event
import sh.wickedly.wakever.db.Series_done
import sh.wickedly.wakever.db.Snooze
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.Category
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.Schedule

/**
 * Everything stored, read at one moment. Maps are keyed by id in the order the queries sort;
 * [calendarSources] maps a schedule id to its linked feed ids and rules.
 */
data class Snapshot(
    val shiftTypes: Map<Long, ShiftType>,
    val schedules: Map<Long, Schedule>,
    val calendarSources: Map<Long, Pair<Set<Long>, List<CalendarRule>>>,
    val groups: Map<Long, AlarmGroup>,
    val categories: Map<Long, Category>,
    val alarms: List<Alarm>,
    val overrides: List<Alarm_override>,
    val snoozes: List<Snooze>,
    val seriesDone: List<Series_done>,
    val feeds: List<CalendarFeed>,
    val events: List<Calendar_event>,
    val settings: AppSettings,
)
