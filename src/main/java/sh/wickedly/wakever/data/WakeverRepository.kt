package sh.wickedly.wakever.data

import android.util.Log
import app.cash.sqldelight.Query
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.isoDayNumber
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import sh.wickedly.wakever.calendar.CalendarFeed
import sh.wickedly.wakever.calendar.CalendarRule
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.db.Calendar_event
import sh.wickedly.wakever.db.Manual_entry
import sh.wickedly.wakever.db.WakeverDatabase
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmExtras
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.AlarmSeries
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.Category
import sh.wickedly.wakever.model.DayKind
import sh.wickedly.wakever.model.DismissChallenge
import sh.wickedly.wakever.model.ProfileOverride
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.CycleSource
import sh.wickedly.wakever.schedule.ManualDays
import sh.wickedly.wakever.schedule.Schedule
import sh.wickedly.wakever.schedule.TimeOverride

/**
 * The stored state over [WakeverDatabase.wakeverQueries]: flows that read again whenever a table
 * they read changes, and one suspend method per write. All database work runs on [ioDispatcher].
 * A save of an entity with id 0 inserts it, any other id updates; it returns the id.
 */
class WakeverRepository(
    database: WakeverDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * Every statement and every watched Query comes from this one queries object, so listeners
     * added in watch hear about writes made through it.
     */
    private val queries = database.wakeverQueries

    // ───── Reads ────────────────────────────────────────────────────────────────────────────

    /** Everything stored; emits once at once and again after each change to any table. */
    val snapshot: Flow<Snapshot> = watch(
        queries.selectShiftTypes(),
        queries.selectSchedules(),
        queries.selectCycles(),
        queries.selectManualEntries(),
        queries.selectCalendarSources(),
        queries.selectGroups(),
        queries.selectCategories(),
        queries.selectAlarms(),
        queries.selectOverrides(),
        queries.selectSnoozes(),
        queries.selectSeriesDone(),
        queries.selectFeeds(),
        queries.selectEvents(),
        queries.selectSettings(),
    ) { readSnapshot() }

    /** Categories sorted by name. */
    val categories: Flow<List<Category>> = watch(queries.selectCategories()) { readCategories() }

    /** Feeds sorted by kind, then name. */
    val feeds: Flow<List<CalendarFeed>> = watch(queries.selectFeeds()) { readFeeds() }

    /** Schedule id → the feed ids linked to it and its calendar rules. */
    val calendarRules: Flow<Map<Long, Pair<Set<Long>, List<CalendarRule>>>> =
        watch(queries.selectCalendarSources()) { readCalendarSources() }

    /**
     * Like every watch flow, this emits a new value only when the decoded value differs from the
     * last one. A write that leaves AppSettings equal emits nothing.
     */
    val settings: Flow<AppSettings> = watch(queries.selectSettings()) { readSettings() }

    /**
     * Reads once and adds no listeners. The tables are read one query after another through io,
     * with no transaction around them.
     */
    suspend fun currentSnapshot(): Snapshot = io { readSnapshot() }

    suspend fun currentFeeds(): List<CalendarFeed> = io { readFeeds() }

    suspend fun currentSettings(): AppSettings = io { readSettings() }

    // ───── Settings ─────────────────────────────────────────────────────────────────────────

    /** Reads, transforms and writes the settings in one transaction. */
    suspend fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // The read and the write share one transaction, so transform works on the row it replaces.
        // When the stored settings can't be read, transform gets the defaults, and the write then
        // replaces the unreadable row.
        tx { writeSettings(transform(readSettings())) }
    }

    // ───── Shift types ──────────────────────────────────────────────────────────────────────

    suspend fun saveShiftType(type: ShiftType): Long = tx { writeShiftType(type) }

    /** Its painted days go with it (cascade); cycle slots keep the stale id. */
    suspend fun deleteShiftType(id: Long) {
        io { queries.deleteShiftType(id) }
    }

    /**
     * Backup.import calls this last, after deleting alarms, schedules, groups, categories and
     * feeds.
     */
    suspend fun deleteAllShiftTypes() {
        io { queries.deleteAllShiftTypes() }
    }

    // ───── Schedules, cycles, painted days, calendar sources ────────────────────────────────

    suspend fun createSchedule(name: String): Long = tx {
        // The insert and lastId share the tx, so lastId returns this schedule's row id.
        queries.insertSchedule(name)
        lastId()
    }

    suspend fun renameSchedule(id: Long, name: String) {
        // The name comes before the id here, in the order the statement expects its parameters.
        io { queries.renameSchedule(name, id) }
    }

    /**
     * Its cycles, painted days and calendar source go with it (cascade). When it was the primary
     * schedule, the first schedule left becomes primary.
     */
    suspend fun deleteSchedule(id: Long) {
        // The delete and the change to the primary schedule commit together, so settings don't
        // name a deleted schedule once the transaction ends.
        tx {
            queries.deleteSchedule(id)
            val s = readSettings()
            if (s.primaryScheduleId == id) {
                // The new primary is the first row in selectSchedules' order, or null when no
                // schedule is left. Example: primary 3 with schedules [1, 3, 5]; after deleting 3,
                // primary becomes 1.
                writeSettings(s.copy(primaryScheduleId = queries.selectSchedules().executeAsList().firstOrNull()?.id))
            }
        }
    }

    suspend fun deleteAllSchedules() {
        io { queries.deleteAllSchedules() }
    }

    /**
     * Replaces the cycles (in list order), painted days (date → shift type id and own times) and
     * calendar source (null = none) of [scheduleId] in one transaction.
     */
    suspend fun replaceScheduleContent(
        scheduleId: Long,
        cycles: List<CycleSource>,
        manual: Map<LocalDate, Pair<Long, TimeOverride?>>,
        calendar: Pair<Set<Long>, List<CalendarRule>>?,
    ) {
        tx {
            // selectCycles returns the cycles of every schedule, so this schedule's cycles are
            // filtered out here and deleted one by one.
            queries.selectCycles().executeAsList().filter { it.schedule_id == scheduleId }
                .forEach { queries.deleteCycle(it.id) }
            // Painted days are deleted by schedule id and their stored ISO date text.
            queries.selectManualEntries().executeAsList().filter { it.schedule_id == scheduleId }
                .forEach { queries.deleteManualEntry(scheduleId, it.date) }
            // The list index becomes the priority, so the cycles get priorities 0, 1, 2 in list
            // order. Each CycleSource.id is ignored, and every cycle is inserted as a new row.
            cycles.forEachIndexed { i, c ->
                queries.insertCycle(scheduleId, i.toLong(), c.anchor.toString(), encodePattern(c.pattern))
            }
            // entry.first is the shift type id and entry.second holds the own times, or null when
            // there are none.
            manual.forEach { (date, entry) -> writeManualDay(scheduleId, date, entry.first, entry.second) }
            // A null calendar removes the source. Otherwise the upsert replaces any earlier
            // source.
            if (calendar == null) {
                queries.deleteCalendarSource(scheduleId)
            } else {
                writeCalendarSource(scheduleId, calendar.first, calendar.second)
            }
        }
    }

    /** Adds a cycle after the schedule's others (id 0) or changes its anchor and pattern. */
    suspend fun saveCycle(scheduleId: Long, cycle: CycleSource): Long = tx {
        if (cycle.id == 0L) {
            // The priority is one more than the highest among this schedule's cycles, or 0 when it
            // has none. Example: priorities 0, 1 and 4 give 5.
            val priority = queries.selectCycles().executeAsList().filter { it.schedule_id == scheduleId }
                .maxOfOrNull { it.priority + 1 } ?: 0L
            queries.insertCycle(scheduleId, priority, cycle.anchor.toString(), encodePattern(cycle.pattern))
            lastId()
        } else {
            // An update changes only the anchor and the pattern. The cycle keeps its schedule and
            // priority, and scheduleId is not used.
            queries.updateCycle(cycle.anchor.toString(), encodePattern(cycle.pattern), cycle.id)
            cycle.id
        }
    }

    suspend fun deleteCycle(id: Long) {
        // The other cycles keep their priorities, so a gap can remain in the numbering.
        io { queries.deleteCycle(id) }
    }

    /** Paints [date] of [scheduleId] with [shiftTypeId], with own times when [time] is given. */
    suspend fun setManualDay(scheduleId: Long, date: LocalDate, shiftTypeId: Long, time: TimeOverride? = null) {
        // A single upsert, so io is enough. It replaces any earlier painting of this date.
        io { writeManualDay(scheduleId, date, shiftTypeId, time) }
    }

    suspend fun clearManualDay(scheduleId: Long, date: LocalDate) {
        io { queries.deleteManualEntry(scheduleId, date.toString()) }
    }

    suspend fun setCalendarSource(scheduleId: Long, feedIds: Set<Long>, rules: List<CalendarRule>) {
        io { writeCalendarSource(scheduleId, feedIds, rules) }
    }

    suspend fun deleteCalendarSource(scheduleId: Long) {
        io { queries.deleteCalendarSource(scheduleId) }
    }

    // ───── Categories and groups ────────────────────────────────────────────────────────────

    suspend fun saveCategory(category: Category): Long = tx {
        if (category.id == 0L) {
            queries.insertCategory(category.name, category.color)
            lastId()
        } else {
            queries.updateCategory(category.name, category.color, category.id)
            category.id
        }
    }

    /** Its alarms keep going without a category (ON DELETE SET NULL). */
    suspend fun deleteCategory(id: Long) {
        io { queries.deleteCategory(id) }
    }

    suspend fun deleteAllCategories() {
        io { queries.deleteAllCategories() }
    }

    /** Also switches a group on or off, or pauses it until [AlarmGroup.disabledUntil]. */
    suspend fun saveGroup(group: AlarmGroup): Long = tx { writeGroup(group) }

    /** Its alarms keep going without a group (ON DELETE SET NULL). */
    suspend fun deleteGroup(id: Long) {
        io { queries.deleteGroup(id) }
    }

    suspend fun deleteAllGroups() {
        io { queries.deleteAllGroups() }
    }

    // ───── Alarms and their state ───────────────────────────────────────────────────────────

    suspend fun saveAlarm(alarm: Alarm): Long = tx {
        // The profile override and the trigger are stored as JSON text, written with the shared
        // json (encodeDefaults on). readAlarms decodes them with the same settings.
        val profile = json.encodeToString(ProfileOverride.serializer(), alarm.profileOverride)
        val trigger = json.encodeToString(AlarmTrigger.serializer(), alarm.trigger)
        // An alarm without a series stores SQL NULL, which readAlarms reads back as null.
        val series = alarm.series?.let { json.encodeToString(AlarmSeries.serializer(), it) }
        // Empty extras are stored as NULL, and readAlarms turns NULL back into AlarmExtras().
        val extras = if (alarm.extras.isEmpty) null else json.encodeToString(AlarmExtras.serializer(), alarm.extras)
        // The challenge is stored by its enum name. readAlarms maps a name it doesn't find to
        // DismissChallenge.NONE.
        if (alarm.id == 0L) {
            queries.insertAlarm(
                alarm.label, alarm.categoryId, alarm.groupId, alarm.enabled.toLong(), alarm.sound, profile,
                trigger, alarm.skipHolidays.toLong(), alarm.challenge.name, series, extras,
            )
            lastId()
        } else {
            queries.updateAlarm(
                alarm.label, alarm.categoryId, alarm.groupId, alarm.enabled.toLong(), alarm.sound, profile,
                trigger, alarm.skipHolidays.toLong(), alarm.challenge.name, series, extras, alarm.id,
            )
            alarm.id
        }
    }

    suspend fun setAlarmEnabled(id: Long, enabled: Boolean) {
        io { queries.setAlarmEnabled(enabled.toLong(), id) }
    }

    /** Its overrides, snooze and series state go with it (cascade). */
    suspend fun deleteAlarm(id: Long) {
        io { queries.deleteAlarm(id) }
    }

    suspend fun deleteAllAlarms() {
        io { queries.deleteAllAlarms() }
    }

    /** Sets what [alarmId] does on [date] ([action], at [time] if it moves); replaces an earlier one. */
    suspend fun upsertOverride(alarmId: Long, date: LocalDate, action: String, time: LocalTime?) {
        // The date is stored as ISO text, and time is null when action needs no time.
        io { queries.upsertOverride(alarmId, date.toString(), action, time?.toString()) }
    }

    suspend fun deleteOverride(alarmId: Long, date: LocalDate) {
        io { queries.deleteOverride(alarmId, date.toString()) }
    }

    /** Drops overrides of days before [date]. */
    suspend fun deleteOverridesBefore(date: LocalDate) {
        io { queries.deleteOverridesBefore(date.toString()) }
    }

    suspend fun upsertSnooze(alarmId: Long, untilMs: Long, count: Int) {
        io { queries.upsertSnooze(alarmId, untilMs, count.toLong()) }
    }

    suspend fun deleteSnooze(alarmId: Long) {
        io { queries.deleteSnooze(alarmId) }
    }

    /** Marks the series of [alarmId] that ends at [untilMs] as done. */
    suspend fun markSeriesDone(alarmId: Long, untilMs: Long) {
        io { queries.upsertSeriesDone(alarmId, untilMs) }
    }

    // ───── Calendar feeds and events ────────────────────────────────────────────────────────

    /** Adds an enabled feed; returns its id. */
    suspend fun addFeed(kind: FeedKind, ref: String, name: String, color: Long): Long = tx {
        // The last argument, 1L, stores the feed as enabled. The kind is stored by enum name, and
        // readFeeds reads it back with FeedKind.valueOf.
        queries.insertFeed(kind.name, ref, name, color, 1L)
        lastId()
    }

    suspend fun updateFeed(id: Long, name: String, enabled: Boolean) {
        // Changes only the name and the enabled flag. Kind, ref and color stay as they are.
        io { queries.updateFeed(name, enabled.toLong(), id) }
    }

    suspend fun updateFeedFull(id: Long, kind: FeedKind, ref: String, name: String, color: Long, enabled: Boolean) {
        io { queries.updateFeedFull(kind.name, ref, name, color, enabled.toLong(), id) }
    }

    /** Records the outcome of a sync; null clears the field. */
    suspend fun setFeedSync(id: Long, lastSyncMs: Long?, lastError: String?) {
        io { queries.setFeedSync(lastSyncMs, lastError, id) }
    }

    /** Its events go with it (cascade). */
    suspend fun deleteFeed(id: Long) {
        io { queries.deleteFeed(id) }
    }

    suspend fun deleteAllFeeds() {
        io { queries.deleteAllFeeds() }
    }

    /** Replaces every event of [feedId] with [events] (their feed_id is ignored) in one transaction. */
    suspend fun replaceEvents(feedId: Long, events: List<Calendar_event>) {
        // The delete and the inserts commit together, so the feed's old events are replaced in one
        // step.
        tx {
            queries.deleteEventsOfFeed(feedId)
            // Every row is written with the feedId parameter, whatever feed_id the given row has.
            events.forEach { queries.insertEvent(feedId, it.uid, it.start_at, it.end_at, it.all_day, it.title) }
        }
    }

    // ───── Seeding ──────────────────────────────────────────────────────────────────────────

    /**
     * On a database without shift types and schedules, adds [types], the groups named [groups]
     * and a schedule [scheduleName] that becomes primary, in one transaction; otherwise nothing.
     */
    suspend fun ensureDefaults(types: List<ShiftType>, groups: List<String>, scheduleName: String) {
        tx {
            // Seeding goes ahead only when both tables are empty. One shift type or one schedule
            // is enough to skip it.
            if (queries.selectShiftTypes().executeAsList().isNotEmpty() ||
                queries.selectSchedules().executeAsList().isNotEmpty()
            ) {
                // Leaves the transaction lambda with Unit, having written nothing.
                return@tx
            }
            // The id is reset to 0 so that writeShiftType inserts. Each insert sees the ones
            // before it, so the types get sort values 0, 1, 2… in list order.
            types.forEach { writeShiftType(it.copy(id = 0L)) }
            groups.forEach { writeGroup(AlarmGroup(name = it)) }
            queries.insertSchedule(scheduleName)
            // The schedule id is taken right after its insert, before the settings upsert can
            // write a row of its own.
            val scheduleId = lastId()
            writeSettings(readSettings().copy(primaryScheduleId = scheduleId))
        }
    }

    // ───── Plumbing ─────────────────────────────────────────────────────────────────────────

    private suspend fun <T> io(block: () -> T): T = withContext(ioDispatcher) { block() }

    private suspend fun <T> tx(block: () -> T): T =
        withContext(ioDispatcher) { queries.transactionWithResult { block() } }

    /** The row id of the last insert; only valid inside the transaction that inserted. */
    private fun lastId(): Long = queries.lastInsertId().executeAsOne()

    /**
     * A flow that runs [read] now and again after each change to a table of [sources]; changes
     * arriving during a read are coalesced into one more read.
     */
    private fun <T> watch(vararg sources: Query<*>, read: () -> T): Flow<T> = callbackFlow {
        // SQLDelight calls this listener when a table the query reads has changed.
        val listener = object : Query.Listener {
            override fun queryResultsChanged() {
                // conflate merges into the callbackFlow channel, so the channel keeps only the
                // latest signal. trySend then stores it without suspending the thread that made
                // the write, and a burst of changes leads to one read.
                trySend(Unit)
            }
        }
        // The listeners are added before the first signal is sent, so a change made during the
        // first read still triggers another one.
        sources.forEach { it.addListener(listener) }
        send(Unit)
        // On cancel the listeners are removed. After this, read runs on ioDispatcher (flowOn), and
        // an equal result is dropped by distinctUntilChanged.
        awaitClose { sources.forEach { it.removeListener(listener) } }
    }.conflate().map { read() }.distinctUntilChanged().flowOn(ioDispatcher)

    private fun readSnapshot(): Snapshot {
        // The priority column is ignored. Each schedule's cycles keep the order in which
        // selectCycles returns them.
        val cycles = queries.selectCycles { id, scheduleId, _, anchor, pattern ->
            scheduleId to CycleSource(id, LocalDate.parse(anchor), decodePattern(pattern))
        }.executeAsList().groupBy({ it.first }, { it.second })
        val manual = queries.selectManualEntries().executeAsList().groupBy { it.schedule_id }
        // A schedule with no cycles or painted days gets an empty list and empty ManualDays.
        return Snapshot(
            shiftTypes = queries.selectShiftTypes { id, name, color, dayKind, start, end, _ ->
                ShiftType(id, name, color, DayKind.valueOf(dayKind), time(start), time(end))
            }.executeAsList().associateBy { it.id },
            schedules = queries.selectSchedules { id, name ->
                Schedule(id, name, cycles[id].orEmpty(), manualDays(manual[id].orEmpty()))
            }.executeAsList().associateBy { it.id },
            calendarSources = readCalendarSources(),
            groups = queries.selectGroups { id, name, enabled, disabledUntil ->
                AlarmGroup(id, name, enabled != 0L, disabledUntil?.let { LocalDate.parse(it) })
            }.executeAsList().associateBy { it.id },
            categories = readCategories().associateBy { it.id },
            alarms = readAlarms(),
            overrides = queries.selectOverrides().executeAsList(),
            snoozes = queries.selectSnoozes().executeAsList(),
            seriesDone = queries.selectSeriesDone().executeAsList(),
            feeds = readFeeds(),
            events = queries.selectEvents().executeAsList(),
            settings = readSettings(),
        )
    }

    /**
     * Every row goes into entries, but only rows with at least one time go into times. Example: a
     * row with start 06:00 and no end becomes TimeOverride(06:00, null).
     */
    private fun manualDays(rows: List<Manual_entry>) = ManualDays(
        entries = rows.associate { LocalDate.parse(it.date) to it.shift_type_id },
        times = rows.filter { it.start_time != null || it.end_time != null }
            .associate { LocalDate.parse(it.date) to TimeOverride(time(it.start_time), time(it.end_time)) },
    )

    /** An alarm whose row doesn't decode is left out (and logged) rather than failing every read. */
    private fun readAlarms(): List<Alarm> = queries.selectAlarms { id, label, categoryId, groupId, enabled,
        sound, profileOverride, trigger, skipHolidays, challenge, series, extras ->
        runCatching {
            // When the profile override, the trigger, the series or the extras fails to decode,
            // this alarm alone is dropped. An unknown challenge name falls back to NONE, and a
            // NULL extras column falls back to AlarmExtras().
            Alarm(
                id = id,
                label = label,
                categoryId = categoryId,
                groupId = groupId,
                enabled = enabled != 0L,
                sound = sound,
                profileOverride = json.decodeFromString(ProfileOverride.serializer(), profileOverride),
                trigger = json.decodeFromString(AlarmTrigger.serializer(), trigger),
                skipHolidays = skipHolidays != 0L,
                challenge = DismissChallenge.entries.find { it.name == challenge } ?: DismissChallenge.NONE,
                series = series?.let { json.decodeFromString(AlarmSeries.serializer(), it) },
                extras = extras?.let { json.decodeFromString(AlarmExtras.serializer(), it) } ?: AlarmExtras(),
            )
        }.onFailure { Log.w(TAG, "Alarm $id unreadable", it) }
    }.executeAsList().mapNotNull { it.getOrNull() }

    private fun readCategories(): List<Category> =
        queries.selectCategories { id, name, color -> Category(id, name, color) }.executeAsList()

    /**
     * FeedKind.valueOf throws on a kind name it doesn't know, and that fails the whole read.
     * Unreadable alarms, by contrast, are left out one by one.
     */
    private fun readFeeds(): List<CalendarFeed> =
        queries.selectFeeds { id, kind, ref, name, color, enabled, lastSyncMs, lastError ->
            CalendarFeed(id, FeedKind.valueOf(kind), ref, name, color, enabled != 0L, lastSyncMs, lastError)
        }.executeAsList()

    /**
     * Feed ids are stored as a JSON list of numbers and read back into a set. The rules are a JSON
     * list of CalendarRule.
     */
    private fun readCalendarSources(): Map<Long, Pair<Set<Long>, List<CalendarRule>>> =
        queries.selectCalendarSources { scheduleId, feedIds, rules ->
            scheduleId to (json.decodeFromString(idsSerializer, feedIds).toSet() to
                json.decodeFromString(rulesSerializer, rules))
        }.executeAsList().toMap()

    /** The stored settings, or the defaults of [AppSettings] when none are stored or readable. */
    private fun readSettings(): AppSettings =
        queries.selectSettings().executeAsList().firstOrNull { it.setting_key == SETTINGS_KEY }
            ?.let { row ->
                runCatching { json.decodeFromString(SettingsDto.serializer(), row.setting_value).toSettings() }
                    .onFailure { Log.w(TAG, "Settings unreadable", it) }
                    .getOrNull()
            }
            ?: AppSettings()

    /**
     * The whole DTO is stored under the single SETTINGS_KEY row. The upsert replaces the earlier
     * value.
     */
    private fun writeSettings(settings: AppSettings) {
        queries.upsertSetting(SETTINGS_KEY, json.encodeToString(SettingsDto.serializer(), settings.toDto()))
    }

    private fun writeShiftType(type: ShiftType): Long {
        val start = type.shiftStart?.toString()
        val end = type.shiftEnd?.toString()
        return if (type.id == 0L) {
            // New types go last.
            val sort = queries.selectShiftTypes().executeAsList().maxOfOrNull { it.sort + 1 } ?: 0L
            // When there are no types yet, maxOfOrNull gives null and the new type gets sort 0.
            queries.insertShiftType(type.name, type.colorArgb, type.dayKind.name, start, end, sort)
            lastId()
        } else {
            // An update leaves the sort value unchanged.
            queries.updateShiftType(type.name, type.colorArgb, type.dayKind.name, start, end, type.id)
            type.id
        }
    }

    private fun writeGroup(group: AlarmGroup): Long {
        // The pause date is stored as ISO text, or NULL when the group isn't paused.
        val until = group.disabledUntil?.toString()
        return if (group.id == 0L) {
            queries.insertGroup(group.name, group.enabled.toLong(), until)
            lastId()
        } else {
            queries.updateGroup(group.name, group.enabled.toLong(), until, group.id)
            group.id
        }
    }

    private fun writeManualDay(scheduleId: Long, date: LocalDate, shiftTypeId: Long, time: TimeOverride?) {
        // A start or end time is NULL when there is no TimeOverride or when that part of it is
        // null.
        queries.upsertManualEntry(
            scheduleId, date.toString(), shiftTypeId, time?.start?.toString(), time?.end?.toString(),
        )
    }

    private fun writeCalendarSource(scheduleId: Long, feedIds: Set<Long>, rules: List<CalendarRule>) {
        // The ids are sorted first, so the same set always gives the same stored text.
        queries.upsertCalendarSource(
            scheduleId,
            json.encodeToString(idsSerializer, feedIds.sorted()),
            json.encodeToString(rulesSerializer, rules),
        )
    }

    private companion object {
        const val TAG = "WakeverRepository"

        /** The setting row holding the whole [SettingsDto] as JSON. */
        const val SETTINGS_KEY = "settings"

        /**
         * ignoreUnknownKeys lets JSON with fields this code doesn't know still decode.
         * encodeDefaults writes every field, including those left at their default.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        /**
         * A cycle pattern is stored as a JSON list of nullable longs, for example [1,1,null,2].
         */
        val patternSerializer = ListSerializer(Long.serializer().nullable)
        val idsSerializer = ListSerializer(Long.serializer())
        val rulesSerializer = ListSerializer(CalendarRule.serializer())

        fun encodePattern(pattern: List<Long?>): String = json.encodeToString(patternSerializer, pattern)

        fun decodePattern(text: String): List<Long?> = json.decodeFromString(patternSerializer, text)

        /**
         * Null in gives null out. Otherwise the text must be an ISO time such as 06:30, or
         * LocalTime.parse throws.
         */
        fun time(text: String?): LocalTime? = text?.let { LocalTime.parse(it) }

        fun Boolean.toLong(): Long = if (this) 1L else 0L

        /**
         * workDays is stored as sorted ISO day numbers, with Monday as 1 and Sunday as 7. The
         * default set becomes [1,2,3,4,5].
         */
        fun AppSettings.toDto() = SettingsDto(
            workProfile = workProfile,
            offProfile = offProfile,
            workDays = workDays.map { it.isoDayNumber }.sorted(),
            primaryScheduleId = primaryScheduleId,
            preAnnounceMinutes = preAnnounceMinutes,
            defaultSound = defaultSound,
            holidayRegion = holidayRegion,
            holidaysAreOff = holidaysAreOff,
            sleepGoalMinutes = sleepGoalMinutes,
            alarmScreen = alarmScreen,
            swapAlarmButtons = swapAlarmButtons,
            roamAlarmButtons = roamAlarmButtons,
            vibrateWatch = vibrateWatch,
        )

        /**
         * DayOfWeek(it) throws for a number outside 1..7. readSettings catches that and falls back
         * to AppSettings().
         */
        fun SettingsDto.toSettings() = AppSettings(
            workProfile = workProfile,
            offProfile = offProfile,
            workDays = workDays.map { DayOfWeek(it) }.toSet(),
            primaryScheduleId = primaryScheduleId,
            preAnnounceMinutes = preAnnounceMinutes,
            defaultSound = defaultSound,
            holidayRegion = holidayRegion,
            holidaysAreOff = holidaysAreOff,
            sleepGoalMinutes = sleepGoalMinutes,
            alarmScreen = alarmScreen,
            swapAlarmButtons = swapAlarmButtons,
            roamAlarmButtons = roamAlarmButtons,
            vibrateWatch = vibrateWatch,
        )
    }
}
