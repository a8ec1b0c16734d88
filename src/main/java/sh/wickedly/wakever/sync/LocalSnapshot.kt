package sh.wickedly.wakever.sync

import sh.wickedly.wakever.calendar.CalendarFeed
import sh.wickedly.wakever.calendar.CalendarRule
import sh.wickedly.wakever.data.AppSettings
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.Category
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.Schedule

/** The local data of this device, keyed by local id, plus its settings. */
class LocalSnapshot(
    val shiftTypes: Map<Long, ShiftType>, val categories: Map<Long, Category>,
    val groups: Map<Long, AlarmGroup>, val feeds: Map<Long, CalendarFeed>,
    val schedules: Map<Long, Schedule>, val calendarSources: Map<Long, Pair<Set<Long>, List<CalendarRule>>>,
    val alarms: Map<Long, Alarm>, val settings: AppSettings,
)
