package sh.wickedly.wakever.schedule

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import sh.wickedly.wakever.data.Snapshot
import sh.wickedly.wakever.db.Calendar_event
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.DayProfile
import sh.wickedly.wakever.model.Occurrence
import sh.wickedly.wakever.model.ShiftMode
import sh.wickedly.wakever.model.ShiftType

/**
 * Works out when alarms ring next. Date-bound rules (overrides, skipped holidays, group pauses)
 * go by the local date of the first ring of a day's series, which for a shift alarm moved before
 * midnight is the day before the shift.
 */
class OccurrenceCalculator {

    /**
     * The next ring of every enabled alarm, sorted by instant; a pending snooze replaces its
     * alarm's regular ring (and rings even when the alarm was switched off after firing).
     */
    fun nextOccurrences(snapshot: Snapshot, now: Instant, zone: TimeZone): List<Occurrence> {
        val enabledFeeds = snapshot.feeds.filter { it.enabled }.map { it.id }.toSet()
        val usedFeeds = snapshot.calendarSources.values.flatMap { it.first } +
            snapshot.alarms.map { it.trigger }.filterIsInstance<AlarmTrigger.Calendar>()
                .flatMap { it.feedIds.ifEmpty { enabledFeeds } }
        val days = Days(snapshot, zone, usedFeeds.toSet())
        val nowMs = now.toEpochMilliseconds()
        return snapshot.alarms.mapNotNull { alarm ->
            val snooze = snapshot.snoozes
                .filter { it.alarm_id == alarm.id && it.until_ms > nowMs }
                .maxByOrNull { it.until_ms }
            when {
                snooze != null ->
                    snoozeOccurrence(alarm, Instant.fromEpochMilliseconds(snooze.until_ms), days)
                alarm.enabled -> nextRing(alarm, now, days)
                else -> null
            }
        }.sortedBy { it.instant }
    }

    /**
     * The shift type of [date] in schedule [scheduleId]: a painted day, else the first calendar
     * rule with a matching event that day, else the last rhythm with a shift that day; null = none.
     */
    fun shiftTypeOn(
        snapshot: Snapshot,
        scheduleId: Long,
        date: LocalDate,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): ShiftType? =
        Days(snapshot, zone, snapshot.calendarSources[scheduleId]?.first.orEmpty())
            .shiftTypeOn(scheduleId, date)

    /** The first ring after [after], looking ahead day by day. */
    private fun nextRing(alarm: Alarm, after: Instant, days: Days): Occurrence? {
        val group = alarm.groupId?.let { days.snapshot.groups[it] }
        if (group != null && !group.enabled && group.disabledUntil == null) return null
        val today = after.toLocalDateTime(days.zone).date
        val last = today.plus(SEARCH_DAYS, DateTimeUnit.DAY)
        var best: Occurrence? = null
        // Yesterday too: its series may run on past midnight.
        var base = today.minus(1, DateTimeUnit.DAY)
        while (base <= last) {
            // A later base day rings at the earliest the day before it (a night shift), so past
            // the day after the best ring nothing earlier can come.
            if (best != null && base > best.localDateTime.date.plus(1, DateTimeUnit.DAY)) break
            val ring = ringsFor(alarm, base, days).firstOrNull { it.instant > after }
            if (ring != null && (best == null || ring.instant < best.instant)) best = ring
            base = base.plus(1, DateTimeUnit.DAY)
        }
        return best
    }

    /** A snooze at [at]; profile, shift type and series index come from the ring it snoozed. */
    private fun snoozeOccurrence(alarm: Alarm, at: Instant, days: Days): Occurrence {
        val date = at.toLocalDateTime(days.zone).date
        val snoozed = (-1..1)
            .flatMap { ringsFor(alarm, date.plus(it, DateTimeUnit.DAY), days) }
            .filter { it.instant <= at }
            .maxByOrNull { it.instant }
        val shiftType = snoozed?.shiftType ?: when (val trigger = alarm.trigger) {
            is AlarmTrigger.Shift -> days.shiftTypeOn(trigger.scheduleId, date)
            else -> days.primaryShiftOn(date)
        }
        return Occurrence(
            alarmId = alarm.id,
            instant = at,
            localDateTime = at.toLocalDateTime(days.zone),
            label = alarm.label.ifBlank { "" },
            profile = snoozed?.profile ?: days.profile(alarm, date, shiftType),
            shiftType = shiftType,
            isSnooze = true,
            seriesIndex = snoozed?.seriesIndex ?: 0,
        )
    }

    /**
     * The rings that base day [base] gives [alarm] (one, or a series), after overrides, skipped
     * holidays, the group's pause and finished series; empty when it does not ring.
     */
    private fun ringsFor(alarm: Alarm, base: LocalDate, days: Days): List<Occurrence> {
        val ring = baseRing(alarm, base, days) ?: return emptyList()
        var first = ring.first
        val date = first.toLocalDateTime(days.zone).date
        val override = days.override(alarm.id, date)
        if (override?.action == ACTION_SKIP) return emptyList()
        val movedTo = override?.time?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        if (movedTo != null) first = date.atTime(movedTo).toInstant(days.zone)
        if (!days.mayRing(alarm, date)) return emptyList()

        val profile = days.profile(alarm, date, ring.second)
        val series = alarm.series
        val interval = series?.intervalMinutes ?: 0
        val count = if (series == null || interval <= 0) 1 else maxOf(series.count, 1)
        val doneUntil = days.seriesDoneUntil(alarm.id)
        return (0 until count).mapNotNull { index ->
            val at = first + (index * interval).minutes
            if (at.toEpochMilliseconds() <= doneUntil) return@mapNotNull null
            Occurrence(
                alarmId = alarm.id,
                instant = at,
                localDateTime = at.toLocalDateTime(days.zone),
                label = alarm.label.ifBlank { "" },
                profile = profile,
                shiftType = ring.second,
                seriesIndex = index,
            )
        }
    }

    /** The trigger's own ring for base day [base] and the shift type of that day, if any. */
    private fun baseRing(
        alarm: Alarm,
        base: LocalDate,
        days: Days,
    ): Pair<Instant, ShiftType?>? {
        val zone = days.zone
        return when (val trigger = alarm.trigger) {
            is AlarmTrigger.Fixed -> trigger.times[base.dayOfWeek]?.let {
                base.atTime(it).toInstant(zone) to days.primaryShiftOn(base)
            }
            is AlarmTrigger.Once ->
                base.atTime(trigger.time).toInstant(zone) to days.primaryShiftOn(base)
            is AlarmTrigger.Shift -> {
                val type = days.shiftTypeOn(trigger.scheduleId, base) ?: return null
                if (type.dayKind != DayKind.WORK) return null
                val wanted = trigger.shiftTypeIds
                if (wanted.isNotEmpty() && type.id !in wanted) return null
                val at = when (val mode = trigger.mode) {
                    is ShiftMode.BeforeStart -> {
                        val schedule = days.snapshot.schedules[trigger.scheduleId]
                        val painted = schedule?.manual?.times?.get(base)
                        val start = painted?.start ?: type.shiftStart ?: return null
                        base.atTime(start).toInstant(zone) - mode.minutes.minutes
                    }
                    is ShiftMode.AtTime -> base.atTime(mode.time).toInstant(zone)
                }
                at to type
            }
            is AlarmTrigger.Calendar ->
                days.calendarRing(trigger, base)?.let { it to days.primaryShiftOn(base) }
        }
    }

    /** Lookups over one snapshot in one zone, built per call; events of enabled [feeds] only. */
    private class Days(val snapshot: Snapshot, val zone: TimeZone, feeds: Set<Long>) {
        private val settings = snapshot.settings
        private val enabledFeeds =
            snapshot.feeds.filter { it.enabled && it.id in feeds }.map { it.id }.toSet()
        private val overrides = snapshot.overrides.associateBy { it.alarm_id to it.date }
        private val holidays = HashMap<Int, Set<LocalDate>>()
        private val eventsByDate: Map<LocalDate, List<DatedEvent>> =
            buildMap<LocalDate, MutableList<DatedEvent>> {
                for (event in snapshot.events) {
                    if (event.feed_id !in enabledFeeds) continue
                    if (event.all_day != 0L) {
                        val start = eventDate(event.start_at) ?: continue
                        val end = eventDate(event.end_at)
                        var date = start
                        // The end is exclusive; a missing or odd end covers the start day only.
                        do {
                            getOrPut(date) { mutableListOf() }.add(DatedEvent(event, null))
                            date = date.plus(1, DateTimeUnit.DAY)
                        } while (end != null && date < end && start.daysUntil(date) < MAX_SPAN_DAYS)
                    } else {
                        val start = eventInstant(event.start_at) ?: continue
                        val date = start.toLocalDateTime(zone).date
                        getOrPut(date) { mutableListOf() }.add(DatedEvent(event, start))
                    }
                }
            }

        fun shiftTypeOn(scheduleId: Long, date: LocalDate): ShiftType? {
            val schedule = snapshot.schedules[scheduleId] ?: return null
            schedule.manual.entries[date]?.let { snapshot.shiftTypes[it] }?.let { return it }
            snapshot.calendarSources[scheduleId]?.let { (feedIds, rules) ->
                val titles = eventsByDate[date].orEmpty()
                    .filter { it.event.feed_id in feedIds }
                    .map { it.event.title }
                if (titles.isNotEmpty()) {
                    for (rule in rules) {
                        if (rule.match.isBlank()) continue
                        if (titles.none { it.contains(rule.match, ignoreCase = true) }) continue
                        snapshot.shiftTypes[rule.shiftTypeId]?.let { return it }
                    }
                }
            }
            // Sources come in the DB's priority order; the last one with a shift that day wins.
            for (source in schedule.sources.asReversed()) {
                if (source.pattern.isEmpty()) continue
                val index = source.anchor.daysUntil(date).mod(source.pattern.size)
                source.pattern[index]?.let { snapshot.shiftTypes[it] }?.let { return it }
            }
            return null
        }

        /** The primary schedule's shift type on [date], if there is a primary schedule. */
        fun primaryShiftOn(date: LocalDate): ShiftType? =
            settings.primaryScheduleId?.let { shiftTypeOn(it, date) }

        /**
         * Work or off by the day's [shiftType]; without one, a holiday is off when the settings
         * say so, else the work days decide. The alarm's own changes are applied.
         */
        fun profile(alarm: Alarm, date: LocalDate, shiftType: ShiftType?): DayProfile {
            val kind = when {
                shiftType != null -> shiftType.dayKind
                settings.holidaysAreOff && isHoliday(date) -> DayKind.OFF
                date.dayOfWeek in settings.workDays -> DayKind.WORK
                else -> DayKind.OFF
            }
            val base = if (kind == DayKind.WORK) settings.workProfile else settings.offProfile
            return alarm.profileOverride.applyTo(base)
        }

        /** False on a skipped holiday, or while the alarm's group is off or paused. */
        fun mayRing(alarm: Alarm, date: LocalDate): Boolean {
            if (alarm.skipHolidays && isHoliday(date)) return false
            val group = alarm.groupId?.let { snapshot.groups[it] } ?: return true
            val until = group.disabledUntil
            return if (until != null) date >= until else group.enabled
        }

        fun override(alarmId: Long, date: LocalDate) = overrides[alarmId to date.toString()]

        /** Rings of [alarmId] up to this epoch millis belong to a finished series. */
        fun seriesDoneUntil(alarmId: Long): Long =
            snapshot.seriesDone.filter { it.alarm_id == alarmId }.maxOfOrNull { it.until_ms }
                ?: Long.MIN_VALUE

        /**
         * [trigger]'s ring on [date]: minutesBefore its first timed event starting at or after
         * earliest, but not before earliest.
         */
        fun calendarRing(trigger: AlarmTrigger.Calendar, date: LocalDate): Instant? {
            val earliest = date.atTime(trigger.earliest).toInstant(zone)
            val start = eventsByDate[date].orEmpty()
                .filter { trigger.feedIds.isEmpty() || it.event.feed_id in trigger.feedIds }
                .filter {
                    trigger.titleFilter.isBlank() ||
                        it.event.title.contains(trigger.titleFilter, ignoreCase = true)
                }
                .mapNotNull { it.start }
                .filter { it >= earliest }
                .minOrNull() ?: return null
            return maxOf(start - trigger.minutesBefore.minutes, earliest)
        }

        fun isHoliday(date: LocalDate): Boolean =
            date in holidays.getOrPut(date.year) { settings.holidayRegion.holidays(date.year) }

        /** A timed event's start, stored as an ISO instant. */
        private fun eventInstant(text: String): Instant? =
            runCatching { Instant.parse(text) }.getOrNull()

        /** An all-day event's date, stored as an ISO date (end exclusive). */
        private fun eventDate(text: String): LocalDate? =
            runCatching { LocalDate.parse(text.take(10)) }.getOrNull()
    }

    /** An event with its start instant; null start = all-day. */
    private class DatedEvent(val event: Calendar_event, val start: Instant?)

    companion object {
        /** Days looked ahead for an alarm's next ring. */
        const val SEARCH_DAYS = 400

        /** The override action that skips a date's ring. */
        const val ACTION_SKIP = "skip"

        /** The override action that moves a date's ring to its time (so does any non-skip one). */
        const val ACTION_TIME = "time"

        private const val MAX_SPAN_DAYS = 62
    }
}
