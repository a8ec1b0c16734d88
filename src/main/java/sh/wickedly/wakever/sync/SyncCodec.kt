/*
 * Converts the repository's local data into JSON sync bodies and back again. localSnapshot gathers
 * the local state into one LocalSnapshot. SyncCodec.encode reads that snapshot and replaces local
 * ids with sync ids through an IdMap. SyncCodec.apply decodes a body, maps sync ids back to local
 * ids and writes through the repository, and SyncCodec.delete removes an entity by type. Types are
 * named by fixed strings such as "alarm" and "schedule", and settings is a single entity whose
 * local id is 0L. Device-only sounds are left out of encoded bodies and kept locally on apply, and
 * contentHash gives a 16-digit fingerprint of an encoded body.
 */
package sh.wickedly.wakever.sync

import kotlinx.coroutines.flow.first
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import sh.wickedly.wakever.calendar.CalendarRule
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.data.AlarmScreenStyle
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmGroup
import sh.wickedly.wakever.model.AlarmSound
import sh.wickedly.wakever.model.AlarmTrigger
import sh.wickedly.wakever.model.Category
import sh.wickedly.wakever.model.ShiftType
import sh.wickedly.wakever.schedule.CycleSource
import sh.wickedly.wakever.schedule.TimeOverride

/**
 * ignoreUnknownKeys lets bodies that carry fields these classes lack still decode. encodeDefaults
 * writes every property, even one left at its default such as a null start time, so a value always
 * encodes to the same full text.
 */
val syncJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Read the local state into the sync model. */
suspend fun WakeverRepository.localSnapshot(): LocalSnapshot {
    // Settings and feeds come from their own getters, and categories and calendar rules from the
    // first value their flows emit. Because non-ICS feeds are filtered out, they never appear in
    // localIds("feed"), so apply treats a known id for such a feed as unknown.
    val snap = currentSnapshot()
    return LocalSnapshot(
        snap.shiftTypes,
        categories.first().associateBy { it.id },
        snap.groups,
        // Only ICS feeds are taken.
        currentFeeds()
            .filter { it.kind == FeedKind.ICS }
            .associateBy { it.id },
        snap.schedules,
        calendarRules.first(),
        snap.alarms.associateBy { it.id },
        currentSettings(),
    )
}

/** True when the alarm's sound decodes to a device URI. */
fun isDeviceSound(sound: String?): Boolean =
    sound != null && AlarmSound.decode(sound) is AlarmSound.Uri

/**
 * Hash of an encoded body: 64-bit FNV-1a, as 16 hex digits.
 */
fun contentHash(text: String): String {
    // These are the standard 64-bit FNV offset basis and prime. ULong multiplication wraps modulo
    // 2^64, which is what the algorithm expects.
    var hash = 0xcbf29ce484222325uL
    for (byte in text.encodeToByteArray()) {
        // toUByte() before widening stops sign extension: a byte of -1 becomes 255 rather than a
        // value with all 64 bits set.
        hash = (hash xor byte.toUByte().toULong()) * 0x100000001b3uL
    }
    // toString(16) drops leading zeros, so a hash whose top nibble is 0 gives 15 digits and is
    // padded back to 16.
    return hash.toString(16).padStart(16, '0')
}

/**
 * Converts between local entities of the [WakeverRepository] and their sync JSON.
 * Date keys inside content are ISO dates and references to other entities are sync ids.
 */
internal object SyncCodec {

    /**
     * Settings has exactly one local id, 0L: localIds returns only that value and apply returns it
     * for settings.
     */
    const val SETTINGS_ID = "settings"

    // ───── Local snapshot (what exists in the DB) ────────────────────────────────────────────

    fun localIds(type: String, s: LocalSnapshot): List<Long> = when (type) {
        "schedule" -> s.schedules.keys.toList()
        "feed" -> s.feeds.keys.toList()
        "category" -> s.categories.keys.toList()
        "alarm" -> s.alarms.keys.toList()
        "group" -> s.groups.keys.toList()
        "shiftType" -> s.shiftTypes.keys.toList()
        "settings" -> listOf(0L)
        else -> emptyList()
    }

    // ───── Encoding (local → wire) ──────────────────────────────────────────────────────────

    fun encode(type: String, localId: Long, s: LocalSnapshot, ids: IdMap): String? = when (type) {
        "shiftType" -> s.shiftTypes[localId]?.let {
            // Each entity branch yields null when localId is missing from the snapshot, and an
            // unknown type also yields null. The settings branch always produces a body. No body
            // carries its own local id, and references to other entities go through ids.sync.
            syncJson.encodeToString(ShiftTypeS(it.name, it.colorArgb, it.dayKind, it.shiftStart, it.shiftEnd))
        }
        "group" -> s.groups[localId]?.let {
            // Group bodies hold only the name, the enabled flag and disabledUntil.
            syncJson.encodeToString(GroupS(it.name, it.enabled, it.disabledUntil))
        }
        "feed" -> s.feeds[localId]?.let {
            // The snapshot holds only ICS feeds, so any other feed id falls through to null here.
            syncJson.encodeToString(FeedS(it.kind, it.ref, it.name, it.color, it.enabled))
        }
        "category" -> s.categories[localId]?.let { syncJson.encodeToString(CategoryS(it.name, it.color)) }
        "alarm" -> s.alarms[localId]?.let { a ->
            syncJson.encodeToString(
                AlarmS(
                    label = a.label,
                    category = ids.sync("category", a.categoryId),
                    group = ids.sync("group", a.groupId),
                    enabled = a.enabled,
                    // Don't replicate a device-local bundled/system sound id.
                    sound = a.sound?.takeUnless { isDeviceSound(it) },
                    profileOverride = a.profileOverride,
                    trigger = when (val t = a.trigger) {
                        is AlarmTrigger.Fixed -> TriggerS.Fixed(
                            t.times.entries.sortedBy { e -> e.key.isoDayNumber }
                                .associate { e -> e.key.isoDayNumber.toString() to e.value },
                        )
                        is AlarmTrigger.Once -> TriggerS.Once(t.time, t.deleteAfterUse)
                        is AlarmTrigger.Shift -> {
                            // This return leaves encode itself, not just the lambda. An alarm
                            // whose schedule has no sync id therefore gets no body at all, while
                            // shift types or feeds without a sync id are simply dropped from their
                            // lists.
                            val schedule = ids.sync("schedule", t.scheduleId) ?: return null
                            // Sorting the mapped ids makes the text depend only on which ids are
                            // present, not on set order, so equal content encodes identically.
                            // Fixed times are sorted by ISO day number in the same way, with
                            // Monday as "1" through Sunday as "7".
                            TriggerS.Shift(
                                schedule = schedule,
                                shiftTypes = t.shiftTypeIds.mapNotNull { ids.sync("shiftType", it) }.sorted(),
                                mode = t.mode,
                            )
                        }
                        is AlarmTrigger.Calendar -> TriggerS.Calendar(
                            feeds = t.feedIds.mapNotNull { ids.sync("feed", it) }.sorted(),
                            minutesBefore = t.minutesBefore,
                            titleFilter = t.titleFilter,
                            earliest = t.earliest,
                        )
                    },
                    skipHolidays = a.skipHolidays,
                    challenge = a.challenge,
                    series = a.series,
                    extras = a.extras,
                ),
            )
        }
        "schedule" -> s.schedules[localId]?.let { x ->
            syncJson.encodeToString(
                ScheduleS(
                    name = x.name,
                    cycles = x.sources.filterIsInstance<CycleSource>().map { c ->
                        CycleS(c.anchor, c.pattern.map { ids.sync("shiftType", it) })
                    },
                    manual = x.manual.entries.entries.sortedBy { it.key }.mapNotNull { (date, st) ->
                        val sync = ids.sync("shiftType", st) ?: return@mapNotNull null
                        // Manual entries are sorted by date and skipped when their shift type has
                        // no sync id. The time override is looked up by the same date, so a day
                        // without one encodes null start and end. Cycle patterns, by contrast, use
                        // map, so an unmapped shift type stays as null and keeps its position in
                        // the cycle.
                        val tr = x.manual.times[date]
                        // LocalDate.toString() gives the ISO form, which apply reads back with
                        // LocalDate.parse.
                        date.toString() to ManualS(sync, tr?.start, tr?.end)
                    }.toMap(),
                    calendar = s.calendarSources[x.id]?.let { (feedIds, rules) ->
                        CalendarS(
                            feeds = feedIds.mapNotNull { ids.sync("feed", it) }.sorted(),
                            rules = rules.mapNotNull { r ->
                                ids.sync("shiftType", r.shiftTypeId)?.let { RuleS(r.match, it) }
                            },
                        )
                    },
                ),
            )
        }
        "settings" -> {
            // Settings always encode. workDays become sorted ISO day numbers, alarmScreen is the
            // enum name, and primarySchedule becomes a sync id, or null when the schedule is
            // unmapped.
            val st = s.settings
            syncJson.encodeToString(
                SettingsS(
                    workProfile = st.workProfile,
                    offProfile = st.offProfile,
                    workDays = st.workDays.map { it.isoDayNumber }.sorted(),
                    primarySchedule = ids.sync("schedule", st.primaryScheduleId),
                    preAnnounceMinutes = st.preAnnounceMinutes,
                    defaultSound = st.defaultSound?.takeUnless { isDeviceSound(it) },
                    holidayRegion = st.holidayRegion,
                    holidaysAreOff = st.holidaysAreOff,
                    sleepGoalMinutes = st.sleepGoalMinutes,
                    alarmScreen = st.alarmScreen.name,
                    swapAlarmButtons = st.swapAlarmButtons,
                    roamAlarmButtons = st.roamAlarmButtons,
                ),
            )
        }
        else -> null
    }

    // ───── Applying (wire → local) ──────────────────────────────────────────────────────────

    /**
     * Creates or updates the local entity of [type] from [json]. [knownLocalId] is only used
     * if it still exists in [localSnapshot] (for settings it is always used). Returns the
     * local id, or `null` for an unknown type or an alarm whose shift schedule is unknown.
     */
    suspend fun apply(
        repo: WakeverRepository,
        type: String,
        knownLocalId: Long?,
        json: String,
        ids: IdMap,
        localSnapshot: LocalSnapshot,
    ): Long? {
        // This shadows the parameter. A known id whose entity no longer exists locally is dropped,
        // so the branch below creates a fresh entity instead of writing to a missing row. Settings
        // skip the existence check.
        val knownLocalId = when {
            knownLocalId == null -> null
            type == "settings" -> knownLocalId
            // localIds gives an empty list for an unknown type, so any known id is rejected there.
            // The when below then returns null anyway.
            knownLocalId in localIds(type, localSnapshot) -> knownLocalId
            else -> null
        }
        return when (type) {
            "shiftType" -> {
                // When there is no known id, 0L is passed as the id. Whatever saveShiftType
                // returns becomes the result of apply, and the group and category branches work
                // the same way.
                val x = syncJson.decodeFromString<ShiftTypeS>(json)
                repo.saveShiftType(
                    ShiftType(
                        id = knownLocalId ?: 0L,
                        name = x.name,
                        colorArgb = x.color,
                        dayKind = x.dayKind,
                        shiftStart = x.start,
                        shiftEnd = x.end,
                    ),
                )
            }
            "group" -> {
                val x = syncJson.decodeFromString<GroupS>(json)
                repo.saveGroup(
                    AlarmGroup(id = knownLocalId ?: 0L, name = x.name, enabled = x.enabled, disabledUntil = x.disabledUntil),
                )
            }
            "feed" -> {
                val x = syncJson.decodeFromString<FeedS>(json)
                // An existing feed is fully overwritten. A new feed is added first and then
                // updated, so both paths store the same fields, and the result is the feed id.
                if (knownLocalId != null) {
                    repo.updateFeedFull(knownLocalId, x.kind, x.ref, x.name, x.color, x.enabled)
                    knownLocalId
                } else {
                    // addFeed doesn't take the enabled flag, so it is set right after.
                    val id = repo.addFeed(x.kind, x.ref, x.name, x.color)
                    repo.updateFeedFull(id, x.kind, x.ref, x.name, x.color, x.enabled)
                    id
                }
            }
            "category" -> {
                val x = syncJson.decodeFromString<CategoryS>(json)
                repo.saveCategory(Category(id = knownLocalId ?: 0L, name = x.name, color = x.color))
            }
            "alarm" -> {
                val x = syncJson.decodeFromString<AlarmS>(json)
                // Fixed keys are parsed back with toInt and DayOfWeek(Int). A non-numeric key or a
                // number outside 1..7 throws. An unmapped schedule returns null from apply before
                // anything is saved, whereas unmapped shift types and feeds are just left out.
                val trigger = when (val t = x.trigger) {
                    is TriggerS.Fixed -> AlarmTrigger.Fixed(
                        t.times.entries.associate { DayOfWeek(it.key.toInt()) to it.value },
                    )
                    is TriggerS.Once -> AlarmTrigger.Once(t.time, t.deleteAfterUse)
                    is TriggerS.Shift -> AlarmTrigger.Shift(
                        scheduleId = ids.local("schedule", t.schedule) ?: return null,
                        shiftTypeIds = t.shiftTypes.mapNotNull { ids.local("shiftType", it) }.toSet(),
                        mode = t.mode,
                    )
                    is TriggerS.Calendar -> AlarmTrigger.Calendar(
                        feedIds = t.feeds.mapNotNull { ids.local("feed", it) }.toSet(),
                        minutesBefore = t.minutesBefore,
                        titleFilter = t.titleFilter,
                        earliest = t.earliest,
                    )
                }
                // Keep the local device-only sound when the incoming alarm carries none.
                val localSound = knownLocalId?.let { localSnapshot.alarms[it]?.sound }
                // encode strips device sounds, so without this rule every round trip would wipe
                // them. With a device-URI sound locally and null incoming, the local sound stays.
                // With a non-device local sound and null incoming, the result is null.
                val sound = if (x.sound == null && isDeviceSound(localSound)) localSound else x.sound
                repo.saveAlarm(
                    Alarm(
                        id = knownLocalId ?: 0L,
                        label = x.label,
                        categoryId = ids.local("category", x.category),
                        groupId = ids.local("group", x.group),
                        enabled = x.enabled,
                        sound = sound,
                        profileOverride = x.profileOverride,
                        trigger = trigger,
                        skipHolidays = x.skipHolidays,
                        challenge = x.challenge,
                        series = x.series,
                        extras = x.extras,
                    ),
                )
            }
            "schedule" -> {
                val x = syncJson.decodeFromString<ScheduleS>(json)
                // createSchedule already takes the name, so only an existing schedule needs
                // renaming.
                val id = knownLocalId ?: repo.createSchedule(x.name)
                if (knownLocalId != null) repo.renameSchedule(id, x.name)
                // The whole content is replaced. Cycles with empty patterns are dropped, and
                // unmapped pattern refs stay as null placeholders. Manual days with an unmapped
                // shift type are dropped. A body without calendar passes null, and unmapped feeds
                // or rule shift types are left out.
                repo.replaceScheduleContent(
                    scheduleId = id,
                    cycles = x.cycles
                        .filter { it.pattern.isNotEmpty() }
                        .map { CycleSource(0L, it.anchor, it.pattern.map { ref -> ids.local("shiftType", ref) }) },
                    manual = x.manual.mapNotNull { (date, man) ->
                        val st = ids.local("shiftType", man.shiftType) ?: return@mapNotNull null
                        // LocalDate.parse throws on a key that is not an ISO date. A TimeOverride
                        // is only built when at least one of start or end is set, so an entry with
                        // neither stores null.
                        LocalDate.parse(date) to (st to man.let { tr ->
                            if (tr.start == null && tr.end == null) null else TimeOverride(tr.start, tr.end)
                        })
                    }.toMap(),
                    calendar = x.calendar?.let { cs ->
                        cs.feeds.mapNotNull { ids.local("feed", it) }.toSet() to
                            cs.rules.mapNotNull { r ->
                                ids.local("shiftType", r.shiftType)?.let { st ->
                                    CalendarRule(match = r.match, shiftTypeId = st)
                                }
                            }
                    },
                )
                // The result is the same id whether the schedule was just created or already
                // existed.
                id
            }
            "settings" -> {
                val x = syncJson.decodeFromString<SettingsS>(json)
                // The update starts from the current settings and overwrites every synced field.
                // An alarmScreen name that matches no AlarmScreenStyle keeps the current style,
                // while a workDays number outside 1..7 makes DayOfWeek throw.
                repo.updateSettings { cur ->
                    cur.copy(
                        workProfile = x.workProfile,
                        offProfile = x.offProfile,
                        workDays = x.workDays.map { DayOfWeek(it) }.toSet(),
                        primaryScheduleId = ids.local("schedule", x.primarySchedule),
                        preAnnounceMinutes = x.preAnnounceMinutes,
                        // Keep the local device-only default sound when the incoming settings carry none.
                        defaultSound = if (x.defaultSound == null && isDeviceSound(cur.defaultSound))
                            cur.defaultSound else x.defaultSound,
                        holidayRegion = x.holidayRegion,
                        holidaysAreOff = x.holidaysAreOff,
                        sleepGoalMinutes = x.sleepGoalMinutes,
                        alarmScreen = AlarmScreenStyle.entries.find { it.name == x.alarmScreen } ?: cur.alarmScreen,
                        swapAlarmButtons = x.swapAlarmButtons,
                        roamAlarmButtons = x.roamAlarmButtons,
                    )
                }
                // Settings report 0L, the single id that localIds lists for them.
                0L
            }
            else -> null
        }
    }

    /**
     * Removes the local entity of a given type by its local id.
     */
    suspend fun delete(repo: WakeverRepository, type: String, localId: Long) {
        // Settings and unknown types match no entity branch, so nothing is deleted for them.
        when (type) {
            "shiftType" -> repo.deleteShiftType(localId)
            "group" -> repo.deleteGroup(localId)
            "feed" -> repo.deleteFeed(localId)
            "category" -> repo.deleteCategory(localId)
            "alarm" -> repo.deleteAlarm(localId)
            "schedule" -> repo.deleteSchedule(localId)
            else -> {}
        }
    }
}
