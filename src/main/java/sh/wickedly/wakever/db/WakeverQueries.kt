/*
 * Reads and writes fourteen SQLite tables, from shift_type to calendar_source, through one
 * SqlDriver. Each select method returns a lazy Query tagged with its table name: its SQL runs only
 * when the caller executes it, and the mapper is called once per row. Each write method runs one
 * statement through driver.execute and then passes notifyQueries the name of every table it
 * affects. That table-name key links writes to the listeners of reads. If a write leaves a table
 * out of its emit list, queries over that table are not told to re-run.
 */
package sh.wickedly.wakever.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Gets notifyQueries and transaction support from TransacterImpl. TransacterImpl tracks query
 * listeners by table name on the driver given here. Every read and write in this class goes
 * through that one driver.
 */
public class WakeverQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the seven columns by position 0 to 6 in SELECT order, so the column list and the cursor
   * indexes must change together. A NULL in name, color, day_kind or sort hits !! and throws
   * NullPointerException while the row is mapped; start_time and end_time pass through as null.
   * Rows come out by sort, then id: two types with sort 1 and ids 7 and 3 appear as 3, then 7.
   */
  public fun <T : Any> selectShiftTypes(mapper: (
    id: Long,
    name: String,
    color: Long,
    day_kind: String,
    start_time: String?,
    end_time: String?,
    sort: Long,
  ) -> T): Query<T> = Query(-1_324_351_422, arrayOf("shift_type"), driver, "Wakever.sq",
      "selectShiftTypes",
      "SELECT shift_type.id, shift_type.name, shift_type.color, shift_type.day_kind, shift_type.start_time, shift_type.end_time, shift_type.sort FROM shift_type ORDER BY sort, id"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  /**
   * Default form of the query above: the mapper passes the seven column values, unconverted and in
   * the same order, to Shift_type.
   */
  public fun selectShiftTypes(): Query<Shift_type> = selectShiftTypes { id, name, color, day_kind,
      start_time, end_time, sort ->
    Shift_type(
      id,
      name,
      color,
      day_kind,
      start_time,
      end_time,
      sort
    )
  }

  /**
   * Returns schedules in ascending id order. Building this Query runs no SQL; the statement runs
   * each time the caller executes it.
   */
  public fun <T : Any> selectSchedules(mapper: (id: Long, name: String) -> T): Query<T> = Query(
      1_397_074_993, arrayOf("schedule"), driver, "Wakever.sq", "selectSchedules",
      "SELECT schedule.id, schedule.name FROM schedule ORDER BY id") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Maps each row to Schedule. Listeners on the returned Query are notified by insertSchedule,
   * renameSchedule, deleteSchedule and deleteAllSchedules, which all emit schedule.
   */
  public fun selectSchedules(): Query<Schedule> = selectSchedules { id, name ->
    Schedule(
      id,
      name
    )
  }

  /**
   * Groups rows by schedule_id, puts lower priority values first within a schedule, and breaks
   * ties by id. If schedule 2 holds priorities 5 and 1, the priority 1 row comes first. anchor and
   * pattern are read with !!, so a NULL in either throws during mapping.
   */
  public fun <T : Any> selectCycles(mapper: (
    id: Long,
    schedule_id: Long,
    priority: Long,
    anchor: String,
    pattern: String,
  ) -> T): Query<T> = Query(-1_977_002_760, arrayOf("cycle_source"), driver, "Wakever.sq",
      "selectCycles",
      "SELECT cycle_source.id, cycle_source.schedule_id, cycle_source.priority, cycle_source.anchor, cycle_source.pattern FROM cycle_source ORDER BY schedule_id, priority, id"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * The lambda passes id, schedule_id, priority, anchor and pattern to Cycle_source in column
   * order; swapping two same-typed arguments would silently swap fields.
   */
  public fun selectCycles(): Query<Cycle_source> = selectCycles { id, schedule_id, priority,
      anchor, pattern ->
    Cycle_source(
      id,
      schedule_id,
      priority,
      anchor,
      pattern
    )
  }

  /**
   * Has no ORDER BY, so SQLite may return the rows in any order; callers that need them by
   * schedule or date must sort them. start_time and end_time are the only columns that may be
   * null.
   */
  public fun <T : Any> selectManualEntries(mapper: (
    schedule_id: Long,
    date: String,
    shift_type_id: Long,
    start_time: String?,
    end_time: String?,
  ) -> T): Query<T> = Query(1_536_439_007, arrayOf("manual_entry"), driver, "Wakever.sq",
      "selectManualEntries",
      "SELECT manual_entry.schedule_id, manual_entry.date, manual_entry.shift_type_id, manual_entry.start_time, manual_entry.end_time FROM manual_entry"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Builds Manual_entry from the five columns. The row carries no id; deleteManualEntry addresses
   * rows by schedule_id plus date instead.
   */
  public fun selectManualEntries(): Query<Manual_entry> = selectManualEntries { schedule_id, date,
      shift_type_id, start_time, end_time ->
    Manual_entry(
      schedule_id,
      date,
      shift_type_id,
      start_time,
      end_time
    )
  }

  /**
   * Sorts by name with SQLite's default binary comparison, so uppercase sorts before lowercase:
   * "Zed" comes before "alpha". Two categories with the same name have no defined order.
   */
  public fun <T : Any> selectCategories(mapper: (
    id: Long,
    name: String,
    color: Long,
  ) -> T): Query<T> = Query(-1_951_741_625, arrayOf("category"), driver, "Wakever.sq",
      "selectCategories",
      "SELECT category.id, category.name, category.color FROM category ORDER BY name") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Maps each category row to Category in id, name, color order.
   */
  public fun selectCategories(): Query<Category> = selectCategories { id, name, color ->
    Category(
      id,
      name,
      color
    )
  }

  /**
   * enabled arrives as an integer column, not a boolean. disabled_until is the only nullable
   * column and passes through unchanged. Sorting by name uses the same binary comparison as
   * selectCategories.
   */
  public fun <T : Any> selectGroups(mapper: (
    id: Long,
    name: String,
    enabled: Long,
    disabled_until: String?,
  ) -> T): Query<T> = Query(-1_868_584_321, arrayOf("alarm_group"), driver, "Wakever.sq",
      "selectGroups",
      "SELECT alarm_group.id, alarm_group.name, alarm_group.enabled, alarm_group.disabled_until FROM alarm_group ORDER BY name"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Passes the four values to Alarm_group in column order.
   */
  public fun selectGroups(): Query<Alarm_group> = selectGroups { id, name, enabled, disabled_until
      ->
    Alarm_group(
      id,
      name,
      enabled,
      disabled_until
    )
  }

  /**
   * Reads twelve columns by position. category_id and group_id use getLong without !!, so an alarm
   * with no category or group maps to null instead of failing. label, profile_override,
   * trigger_json and challenge are required text and throw on NULL; sound, series and extras may
   * be null.
   */
  public fun <T : Any> selectAlarms(mapper: (
    id: Long,
    label: String,
    category_id: Long?,
    group_id: Long?,
    enabled: Long,
    sound: String?,
    profile_override: String,
    trigger_json: String,
    skip_holidays: Long,
    challenge: String,
    series: String?,
    extras: String?,
  ) -> T): Query<T> = Query(-2_046_320_403, arrayOf("alarm"), driver, "Wakever.sq", "selectAlarms",
      "SELECT alarm.id, alarm.label, alarm.category_id, alarm.group_id, alarm.enabled, alarm.sound, alarm.profile_override, alarm.trigger_json, alarm.skip_holidays, alarm.challenge, alarm.series, alarm.extras FROM alarm ORDER BY id"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Builds Alarm from the twelve values in exact column order. Several neighbouring parameters
   * share a type, such as label and profile_override or enabled and skip_holidays, so reordering
   * them here would compile and silently swap the data.
   */
  public fun selectAlarms(): Query<Alarm> = selectAlarms { id, label, category_id, group_id, enabled,
      sound, profile_override, trigger_json, skip_holidays, challenge, series, extras ->
    Alarm(
      id,
      label,
      category_id,
      group_id,
      enabled,
      sound,
      profile_override,
      trigger_json,
      skip_holidays,
      challenge,
      series,
      extras
    )
  }

  /**
   * Returns every override row, in no particular order; time is the only nullable column. The
   * Query is keyed on alarm_override, which deleteAlarm and deleteAllAlarms also emit.
   */
  public fun <T : Any> selectOverrides(mapper: (
    alarm_id: Long,
    date: String,
    action: String,
    time: String?,
  ) -> T): Query<T> = Query(807_815_580, arrayOf("alarm_override"), driver, "Wakever.sq",
      "selectOverrides",
      "SELECT alarm_override.alarm_id, alarm_override.date, alarm_override.action, alarm_override.time FROM alarm_override"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Maps each row to Alarm_override in column order.
   */
  public fun selectOverrides(): Query<Alarm_override> = selectOverrides { alarm_id, date, action,
      time ->
    Alarm_override(
      alarm_id,
      date,
      action,
      time
    )
  }

  /**
   * All three columns are read with !!. Listeners on this Query are notified by upsertSnooze,
   * deleteSnooze, deleteAlarm and deleteAllAlarms.
   */
  public fun <T : Any> selectSnoozes(mapper: (
    alarm_id: Long,
    until_ms: Long,
    count: Long,
  ) -> T): Query<T> = Query(-146_115_582, arrayOf("snooze"), driver, "Wakever.sq", "selectSnoozes",
      "SELECT snooze.alarm_id, snooze.until_ms, snooze.count FROM snooze") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Maps each row to Snooze.
   */
  public fun selectSnoozes(): Query<Snooze> = selectSnoozes { alarm_id, until_ms, count ->
    Snooze(
      alarm_id,
      until_ms,
      count
    )
  }

  /**
   * Returns alarm_id and until_ms for every series_done row, in no particular order. Both columns
   * are read with !!.
   */
  public fun <T : Any> selectSeriesDone(mapper: (alarm_id: Long, until_ms: Long) -> T): Query<T> =
      Query(568_591_812, arrayOf("series_done"), driver, "Wakever.sq", "selectSeriesDone",
      "SELECT series_done.alarm_id, series_done.until_ms FROM series_done") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Maps each row to Series_done.
   */
  public fun selectSeriesDone(): Query<Series_done> = selectSeriesDone { alarm_id, until_ms ->
    Series_done(
      alarm_id,
      until_ms
    )
  }

  /**
   * Returns every key-value pair in setting, in no particular order. This class has no single-key
   * lookup, so a caller filters the list for the key it needs.
   */
  public fun <T : Any> selectSettings(mapper: (setting_key: String, setting_value: String) -> T):
      Query<T> = Query(515_051_022, arrayOf("setting"), driver, "Wakever.sq", "selectSettings",
      "SELECT setting.setting_key, setting.setting_value FROM setting") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Maps each row to Setting.
   */
  public fun selectSettings(): Query<Setting> = selectSettings { setting_key, setting_value ->
    Setting(
      setting_key,
      setting_value
    )
  }

  /**
   * Orders by kind, then name, so feeds of one kind sit together, each group sorted by binary name
   * comparison. last_sync_ms and last_error are the only nullable columns.
   */
  public fun <T : Any> selectFeeds(mapper: (
    id: Long,
    kind: String,
    ref: String,
    name: String,
    color: Long,
    enabled: Long,
    last_sync_ms: Long?,
    last_error: String?,
  ) -> T): Query<T> = Query(1_323_875_466, arrayOf("calendar_feed"), driver, "Wakever.sq",
      "selectFeeds",
      "SELECT calendar_feed.id, calendar_feed.kind, calendar_feed.ref, calendar_feed.name, calendar_feed.color, calendar_feed.enabled, calendar_feed.last_sync_ms, calendar_feed.last_error FROM calendar_feed ORDER BY kind, name"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getString(7)
    )
  }

  /**
   * Builds Calendar_feed from the eight values in column order.
   */
  public fun selectFeeds(): Query<Calendar_feed> = selectFeeds { id, kind, ref, name, color, enabled,
      last_sync_ms, last_error ->
    Calendar_feed(
      id,
      kind,
      ref,
      name,
      color,
      enabled,
      last_sync_ms,
      last_error
    )
  }

  /**
   * Returns every event of every feed, in no particular order. start_at and end_at come back as
   * the stored text, and all_day as an integer.
   */
  public fun <T : Any> selectEvents(mapper: (
    feed_id: Long,
    uid: String,
    start_at: String,
    end_at: String,
    all_day: Long,
    title: String,
  ) -> T): Query<T> = Query(-1_922_453_052, arrayOf("calendar_event"), driver, "Wakever.sq",
      "selectEvents",
      "SELECT calendar_event.feed_id, calendar_event.uid, calendar_event.start_at, calendar_event.end_at, calendar_event.all_day, calendar_event.title FROM calendar_event"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * Maps each row to Calendar_event.
   */
  public fun selectEvents(): Query<Calendar_event> = selectEvents { feed_id, uid, start_at, end_at,
      all_day, title ->
    Calendar_event(
      feed_id,
      uid,
      start_at,
      end_at,
      all_day,
      title
    )
  }

  /**
   * Returns feed_ids and rules as raw text. Any list or rule format stored inside them is left for
   * the caller to parse.
   */
  public fun <T : Any> selectCalendarSources(mapper: (
    schedule_id: Long,
    feed_ids: String,
    rules: String,
  ) -> T): Query<T> = Query(-623_544_753, arrayOf("calendar_source"), driver, "Wakever.sq",
      "selectCalendarSources",
      "SELECT calendar_source.schedule_id, calendar_source.feed_ids, calendar_source.rules FROM calendar_source"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Maps each row to Calendar_source.
   */
  public fun selectCalendarSources(): Query<Calendar_source> = selectCalendarSources { schedule_id,
      feed_ids, rules ->
    Calendar_source(
      schedule_id,
      feed_ids,
      rules
    )
  }

  /**
   * last_insert_rowid() reports the rowid of the latest successful INSERT, including INSERT OR
   * REPLACE, on the same connection. Run it right after the insert, inside the same transaction,
   * so no other insert comes between. If that connection has made no insert, SQLite returns 0. The
   * Query has no table keys, so nothing can listen to it.
   */
  public fun lastInsertId(): ExecutableQuery<Long> = Query(-447_652_103, driver, "Wakever.sq",
      "lastInsertId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SQLite assigns the id; read it with lastInsertId, because the returned result is not the id.
   */
  public fun insertShiftType(
    name: String,
    color: Long,
    day_kind: String,
    start_time: String?,
    end_time: String?,
    sort: Long,
  ): QueryResult<Long> {
    // The same integer is the driver's statement identifier here and the key passed to
    // notifyQueries below. Parameters bind by zero-based index, in the order of the question
    // marks.
    val result = driver.execute(1_062_134_068,
        """INSERT INTO shift_type(name, color, day_kind, start_time, end_time, sort) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindString(0, name)
          bindLong(1, color)
          bindString(2, day_kind)
          // bindString takes the nullable value as given, binding SQL NULL when start_time or
          // end_time is null.
          bindString(3, start_time)
          bindString(4, end_time)
          bindLong(5, sort)
        }
    // Runs only after execute returns. If the insert throws, this line is never reached and no
    // listener is notified.
    notifyQueries(1_062_134_068) { emit ->
      emit("shift_type")
    }
    // Following SqlDriver.execute, the result holds the number of affected rows, not the new row's
    // id.
    return result
  }

  /**
   * sort is not among the SET columns, so this call leaves a type's position unchanged. id binds
   * last because it fills the WHERE placeholder; an unknown id updates zero rows without error.
   */
  public fun updateShiftType(
    name: String,
    color: Long,
    day_kind: String,
    start_time: String?,
    end_time: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-94_683_868,
        """UPDATE shift_type SET name = ?, color = ?, day_kind = ?, start_time = ?, end_time = ? WHERE id = ?""",
        6) {
          bindString(0, name)
          bindLong(1, color)
          bindString(2, day_kind)
          bindString(3, start_time)
          bindString(4, end_time)
          bindLong(5, id)
        }
    notifyQueries(-94_683_868) { emit ->
      emit("shift_type")
    }
    return result
  }

  /**
   * Notifies manual_entry as well as shift_type, so queries over manual entries re-run after a
   * shift type is removed.
   */
  public fun deleteShiftType(id: Long): QueryResult<Long> {
    val result = driver.execute(-517_976_446, """DELETE FROM shift_type WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-517_976_446) { emit ->
      emit("manual_entry")
      emit("shift_type")
    }
    return result
  }

  /**
   * Inserts a schedule row with only a name; SQLite assigns the id.
   */
  public fun insertSchedule(name: String): QueryResult<Long> {
    val result = driver.execute(-1_246_665_409, """INSERT INTO schedule(name) VALUES (?)""", 1) {
          bindString(0, name)
        }
    notifyQueries(-1_246_665_409) { emit ->
      emit("schedule")
    }
    return result
  }

  /**
   * Binds name first and id second, following the placeholder order in the SQL rather than the
   * table's column order.
   */
  public fun renameSchedule(name: String, id: Long): QueryResult<Long> {
    val result = driver.execute(1_415_939_268, """UPDATE schedule SET name = ? WHERE id = ?""", 2) {
          bindString(0, name)
          bindLong(1, id)
        }
    notifyQueries(1_415_939_268) { emit ->
      emit("schedule")
    }
    return result
  }

  /**
   * Notifies calendar_source, cycle_source, manual_entry and schedule, so reads over all four
   * tables re-run after a schedule is removed.
   */
  public fun deleteSchedule(id: Long): QueryResult<Long> {
    val result = driver.execute(-327_805_391, """DELETE FROM schedule WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-327_805_391) { emit ->
      emit("calendar_source")
      emit("cycle_source")
      emit("manual_entry")
      emit("schedule")
    }
    return result
  }

  /**
   * Inserts a cycle_source row with all four values; SQLite assigns the id.
   */
  public fun insertCycle(
    schedule_id: Long,
    priority: Long,
    anchor: String,
    pattern: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_003_095_870,
        """INSERT INTO cycle_source(schedule_id, priority, anchor, pattern) VALUES (?, ?, ?, ?)""",
        4) {
          bindLong(0, schedule_id)
          bindLong(1, priority)
          bindString(2, anchor)
          bindString(3, pattern)
        }
    notifyQueries(1_003_095_870) { emit ->
      emit("cycle_source")
    }
    return result
  }

  /**
   * Changes only anchor and pattern. No method in this class rewrites a cycle's schedule_id or
   * priority.
   */
  public fun updateCycle(
    anchor: String,
    pattern: String,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(532_798_254,
        """UPDATE cycle_source SET anchor = ?, pattern = ? WHERE id = ?""", 3) {
          bindString(0, anchor)
          bindString(1, pattern)
          bindLong(2, id)
        }
    notifyQueries(532_798_254) { emit ->
      emit("cycle_source")
    }
    return result
  }

  public fun deleteCycle(id: Long): QueryResult<Long> {
    val result = driver.execute(-15_578_228, """DELETE FROM cycle_source WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-15_578_228) { emit ->
      emit("cycle_source")
    }
    return result
  }

  /**
   * With INSERT OR REPLACE, when the new row clashes with an existing row on a unique or primary
   * key, SQLite deletes the old row and inserts this one. All five columns then take the new
   * values, including nulls for the times.
   */
  public fun upsertManualEntry(
    schedule_id: Long,
    date: String,
    shift_type_id: Long,
    start_time: String?,
    end_time: String?,
  ): QueryResult<Long> {
    val result = driver.execute(996_117_614,
        """INSERT OR REPLACE INTO manual_entry(schedule_id, date, shift_type_id, start_time, end_time) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindLong(0, schedule_id)
          bindString(1, date)
          bindLong(2, shift_type_id)
          bindString(3, start_time)
          bindString(4, end_time)
        }
    notifyQueries(996_117_614) { emit ->
      emit("manual_entry")
    }
    return result
  }

  /**
   * Deletes the rows that match both schedule_id and date; no match is not an error and affects
   * zero rows.
   */
  public fun deleteManualEntry(schedule_id: Long, date: String): QueryResult<Long> {
    val result = driver.execute(594_590_322,
        """DELETE FROM manual_entry WHERE schedule_id = ? AND date = ?""", 2) {
          bindLong(0, schedule_id)
          bindString(1, date)
        }
    notifyQueries(594_590_322) { emit ->
      emit("manual_entry")
    }
    return result
  }

  /**
   * Inserts a category with its name and color; SQLite assigns the id.
   */
  public fun insertCategory(name: String, color: Long): QueryResult<Long> {
    val result = driver.execute(-498_233_434,
        """INSERT INTO category(name, color) VALUES (?, ?)""", 2) {
          bindString(0, name)
          bindLong(1, color)
        }
    notifyQueries(-498_233_434) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * Overwrites both name and color, so pass the current color when only renaming.
   */
  public fun updateCategory(
    name: String,
    color: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-951_192_138,
        """UPDATE category SET name = ?, color = ? WHERE id = ?""", 3) {
          bindString(0, name)
          bindLong(1, color)
          bindLong(2, id)
        }
    notifyQueries(-951_192_138) { emit ->
      emit("category")
    }
    return result
  }

  /**
   * Notifies alarm as well as category, so alarm reads re-run after a category is removed.
   */
  public fun deleteCategory(id: Long): QueryResult<Long> {
    val result = driver.execute(420_626_584, """DELETE FROM category WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(420_626_584) { emit ->
      emit("alarm")
      emit("category")
    }
    return result
  }

  /**
   * enabled binds as an integer; disabled_until binds as text or SQL NULL.
   */
  public fun insertGroup(
    name: String,
    enabled: Long,
    disabled_until: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1_006_593_239,
        """INSERT INTO alarm_group(name, enabled, disabled_until) VALUES (?, ?, ?)""", 3) {
          bindString(0, name)
          bindLong(1, enabled)
          bindString(2, disabled_until)
        }
    notifyQueries(1_006_593_239) { emit ->
      emit("alarm_group")
    }
    return result
  }

  /**
   * Writes all three fields, so passing null for disabled_until clears any stored value.
   */
  public fun updateGroup(
    name: String,
    enabled: Long,
    disabled_until: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(536_295_623,
        """UPDATE alarm_group SET name = ?, enabled = ?, disabled_until = ? WHERE id = ?""", 4) {
          bindString(0, name)
          bindLong(1, enabled)
          bindString(2, disabled_until)
          bindLong(3, id)
        }
    notifyQueries(536_295_623) { emit ->
      emit("alarm_group")
    }
    return result
  }

  /**
   * Notifies alarm listeners as well as alarm_group listeners.
   */
  public fun deleteGroup(id: Long): QueryResult<Long> {
    val result = driver.execute(-12_080_859, """DELETE FROM alarm_group WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-12_080_859) { emit ->
      emit("alarm")
      emit("alarm_group")
    }
    return result
  }

  /**
   * Binds eleven placeholders, indexes 0 to 10. category_id and group_id go through bindLong with
   * nullable values, so a null becomes SQL NULL.
   */
  public fun insertAlarm(
    label: String,
    category_id: Long?,
    group_id: Long?,
    enabled: Long,
    sound: String?,
    profile_override: String,
    trigger_json: String,
    skip_holidays: Long,
    challenge: String,
    series: String?,
    extras: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1_000_859_817,
        """INSERT INTO alarm(label, category_id, group_id, enabled, sound, profile_override, trigger_json, skip_holidays, challenge, series, extras) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        11) {
          bindString(0, label)
          bindLong(1, category_id)
          bindLong(2, group_id)
          bindLong(3, enabled)
          bindString(4, sound)
          bindString(5, profile_override)
          bindString(6, trigger_json)
          bindLong(7, skip_holidays)
          bindString(8, challenge)
          bindString(9, series)
          bindString(10, extras)
        }
    notifyQueries(1_000_859_817) { emit ->
      emit("alarm")
    }
    return result
  }

  /**
   * Overwrites every column except id, so callers must pass the current values of fields they do
   * not mean to change. setAlarmEnabled changes only the enabled column.
   */
  public fun updateAlarm(
    label: String,
    category_id: Long?,
    group_id: Long?,
    enabled: Long,
    sound: String?,
    profile_override: String,
    trigger_json: String,
    skip_holidays: Long,
    challenge: String,
    series: String?,
    extras: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(530_562_201,
        """UPDATE alarm SET label = ?, category_id = ?, group_id = ?, enabled = ?, sound = ?, profile_override = ?, trigger_json = ?, skip_holidays = ?, challenge = ?, series = ?, extras = ? WHERE id = ?""",
        12) {
          bindString(0, label)
          bindLong(1, category_id)
          bindLong(2, group_id)
          bindLong(3, enabled)
          bindString(4, sound)
          bindString(5, profile_override)
          bindString(6, trigger_json)
          bindLong(7, skip_holidays)
          bindString(8, challenge)
          bindString(9, series)
          bindString(10, extras)
          bindLong(11, id)
        }
    notifyQueries(530_562_201) { emit ->
      emit("alarm")
    }
    return result
  }

  /**
   * Writes only enabled and leaves the alarm's other columns untouched.
   */
  public fun setAlarmEnabled(enabled: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_547_874_749, """UPDATE alarm SET enabled = ? WHERE id = ?""", 2)
        {
          bindLong(0, enabled)
          bindLong(1, id)
        }
    notifyQueries(-1_547_874_749) { emit ->
      emit("alarm")
    }
    return result
  }

  /**
   * Notifies alarm, alarm_override, series_done and snooze, the same set as deleteAllAlarms.
   */
  public fun deleteAlarm(id: Long): QueryResult<Long> {
    val result = driver.execute(-17_814_281, """DELETE FROM alarm WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-17_814_281) { emit ->
      emit("alarm")
      emit("alarm_override")
      emit("series_done")
      emit("snooze")
    }
    return result
  }

  /**
   * Uses the same OR REPLACE behaviour as upsertManualEntry; a clashing row is removed before this
   * one is inserted, and time may be null.
   */
  public fun upsertOverride(
    alarm_id: Long,
    date: String,
    action: String,
    time: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1_917_677_290,
        """INSERT OR REPLACE INTO alarm_override(alarm_id, date, action, time) VALUES (?, ?, ?, ?)""",
        4) {
          bindLong(0, alarm_id)
          bindString(1, date)
          bindString(2, action)
          bindString(3, time)
        }
    notifyQueries(1_917_677_290) { emit ->
      emit("alarm_override")
    }
    return result
  }

  /**
   * Deletes the rows that match both alarm_id and date.
   */
  public fun deleteOverride(alarm_id: Long, date: String): QueryResult<Long> {
    val result = driver.execute(900_112_230,
        """DELETE FROM alarm_override WHERE alarm_id = ? AND date = ?""", 2) {
          bindLong(0, alarm_id)
          bindString(1, date)
        }
    notifyQueries(900_112_230) { emit ->
      emit("alarm_override")
    }
    return result
  }

  /**
   * date < ? compares TEXT values character by character, so it matches calendar order only when
   * every stored date uses one zero-padded, year-first format; in plain text, "10" sorts before
   * "9". If no row is earlier, nothing is deleted.
   */
  public fun deleteOverridesBefore(date: String): QueryResult<Long> {
    val result = driver.execute(-1_141_101_652,
        """DELETE FROM alarm_override WHERE date < ?""", 1) {
          bindString(0, date)
        }
    notifyQueries(-1_141_101_652) { emit ->
      emit("alarm_override")
    }
    return result
  }

  /**
   * alarm_id is nullable here and binds as SQL NULL when null. On a replace, until_ms and count
   * are both rewritten.
   */
  public fun upsertSnooze(
    alarm_id: Long?,
    until_ms: Long,
    count: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-565_440_380,
        """INSERT OR REPLACE INTO snooze(alarm_id, until_ms, count) VALUES (?, ?, ?)""", 3) {
          bindLong(0, alarm_id)
          bindLong(1, until_ms)
          bindLong(2, count)
        }
    notifyQueries(-565_440_380) { emit ->
      emit("snooze")
    }
    return result
  }

  /**
   * Deletes the snooze rows for one alarm.
   */
  public fun deleteSnooze(alarm_id: Long): QueryResult<Long> {
    val result = driver.execute(-34_656_256, """DELETE FROM snooze WHERE alarm_id = ?""", 1) {
          bindLong(0, alarm_id)
        }
    notifyQueries(-34_656_256) { emit ->
      emit("snooze")
    }
    return result
  }

  /**
   * On a clash, OR REPLACE swaps in the new until_ms. alarm_id is nullable and binds as NULL when
   * null.
   */
  public fun upsertSeriesDone(alarm_id: Long?, until_ms: Long): QueryResult<Long> {
    val result = driver.execute(1_643_021_879,
        """INSERT OR REPLACE INTO series_done(alarm_id, until_ms) VALUES (?, ?)""", 2) {
          bindLong(0, alarm_id)
          bindLong(1, until_ms)
        }
    notifyQueries(1_643_021_879) { emit ->
      emit("series_done")
    }
    return result
  }

  /**
   * With OR REPLACE, a key that clashes on a unique constraint has its old row removed, so the new
   * value replaces the old one.
   */
  public fun upsertSetting(setting_key: String, setting_value: String): QueryResult<Long> {
    val result = driver.execute(-601_694_350,
        """INSERT OR REPLACE INTO setting(setting_key, setting_value) VALUES (?, ?)""", 2) {
          bindString(0, setting_key)
          bindString(1, setting_value)
        }
    notifyQueries(-601_694_350) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * The insert leaves out last_sync_ms and last_error, so those columns take the schema's
   * defaults.
   */
  public fun insertFeed(
    kind: String,
    ref: String,
    name: String,
    color: Long,
    enabled: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_075_950_522,
        """INSERT INTO calendar_feed(kind, ref, name, color, enabled) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, kind)
          bindString(1, ref)
          bindString(2, name)
          bindLong(3, color)
          bindLong(4, enabled)
        }
    notifyQueries(-1_075_950_522) { emit ->
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Changes only name and enabled. updateFeedFull rewrites kind, ref and color as well, and
   * setFeedSync touches only the sync columns.
   */
  public fun updateFeed(
    name: String,
    enabled: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_956_919_894,
        """UPDATE calendar_feed SET name = ?, enabled = ? WHERE id = ?""", 3) {
          bindString(0, name)
          bindLong(1, enabled)
          bindLong(2, id)
        }
    notifyQueries(1_956_919_894) { emit ->
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Overwrites every editable column but leaves last_sync_ms and last_error as they were.
   */
  public fun updateFeedFull(
    kind: String,
    ref: String,
    name: String,
    color: Long,
    enabled: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_194_019_323,
        """UPDATE calendar_feed SET kind = ?, ref = ?, name = ?, color = ?, enabled = ? WHERE id = ?""",
        6) {
          bindString(0, kind)
          bindString(1, ref)
          bindString(2, name)
          bindLong(3, color)
          bindLong(4, enabled)
          bindLong(5, id)
        }
    notifyQueries(-1_194_019_323) { emit ->
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Writes both columns every time, so passing null for last_error clears a previous error.
   */
  public fun setFeedSync(
    last_sync_ms: Long?,
    last_error: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_365_612_180,
        """UPDATE calendar_feed SET last_sync_ms = ?, last_error = ? WHERE id = ?""", 3) {
          bindLong(0, last_sync_ms)
          bindString(1, last_error)
          bindLong(2, id)
        }
    notifyQueries(-1_365_612_180) { emit ->
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Notifies calendar_event as well as calendar_feed.
   */
  public fun deleteFeed(id: Long): QueryResult<Long> {
    val result = driver.execute(-277_526_984, """DELETE FROM calendar_feed WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-277_526_984) { emit ->
      emit("calendar_event")
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Deletes every event of one feed and notifies only calendar_event.
   */
  public fun deleteEventsOfFeed(feed_id: Long): QueryResult<Long> {
    val result = driver.execute(-671_833_816,
        """DELETE FROM calendar_event WHERE feed_id = ?""", 1) {
          bindLong(0, feed_id)
        }
    notifyQueries(-671_833_816) { emit ->
      emit("calendar_event")
    }
    return result
  }

  /**
   * On a clash, OR REPLACE replaces the old event row with the new one instead of failing.
   */
  public fun insertEvent(
    feed_id: Long,
    uid: String,
    start_at: String,
    end_at: String,
    all_day: Long,
    title: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_004_855_538,
        """INSERT OR REPLACE INTO calendar_event(feed_id, uid, start_at, end_at, all_day, title) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          bindLong(0, feed_id)
          bindString(1, uid)
          bindString(2, start_at)
          bindString(3, end_at)
          bindLong(4, all_day)
          bindString(5, title)
        }
    notifyQueries(1_004_855_538) { emit ->
      emit("calendar_event")
    }
    return result
  }

  /**
   * schedule_id is nullable here and binds as SQL NULL when null.
   */
  public fun upsertCalendarSource(
    schedule_id: Long?,
    feed_ids: String,
    rules: String,
  ): QueryResult<Long> {
    val result = driver.execute(-518_689_385,
        """INSERT OR REPLACE INTO calendar_source(schedule_id, feed_ids, rules) VALUES (?, ?, ?)""",
        3) {
          bindLong(0, schedule_id)
          bindString(1, feed_ids)
          bindString(2, rules)
        }
    notifyQueries(-518_689_385) { emit ->
      emit("calendar_source")
    }
    return result
  }

  /**
   * Deletes the calendar_source rows for the given schedule_id.
   */
  public fun deleteCalendarSource(schedule_id: Long): QueryResult<Long> {
    val result = driver.execute(-934_325_997,
        """DELETE FROM calendar_source WHERE schedule_id = ?""", 1) {
          bindLong(0, schedule_id)
        }
    notifyQueries(-934_325_997) { emit ->
      emit("calendar_source")
    }
    return result
  }

  /**
   * Takes no parameters, so the driver gets a count of 0 and no binder. On an empty table it
   * affects zero rows. Notifies calendar_event as well as calendar_feed.
   */
  public fun deleteAllFeeds(): QueryResult<Long> {
    val result = driver.execute(2_144_847_118, """DELETE FROM calendar_feed""", 0)
    notifyQueries(2_144_847_118) { emit ->
      emit("calendar_event")
      emit("calendar_feed")
    }
    return result
  }

  /**
   * Deletes every alarm and notifies the same four tables as deleteAlarm.
   */
  public fun deleteAllAlarms(): QueryResult<Long> {
    val result = driver.execute(1_928_964_329, """DELETE FROM alarm""", 0)
    notifyQueries(1_928_964_329) { emit ->
      emit("alarm")
      emit("alarm_override")
      emit("series_done")
      emit("snooze")
    }
    return result
  }

  /**
   * Deletes every group and notifies alarm as well as alarm_group.
   */
  public fun deleteAllGroups(): QueryResult<Long> {
    val result = driver.execute(2_106_700_411, """DELETE FROM alarm_group""", 0)
    notifyQueries(2_106_700_411) { emit ->
      emit("alarm")
      emit("alarm_group")
    }
    return result
  }

  /**
   * Deletes every category and notifies alarm as well as category.
   */
  public fun deleteAllCategories(): QueryResult<Long> {
    val result = driver.execute(538_997_571, """DELETE FROM category""", 0)
    notifyQueries(538_997_571) { emit ->
      emit("alarm")
      emit("category")
    }
    return result
  }

  /**
   * Deletes every schedule and notifies the same four tables as deleteSchedule.
   */
  public fun deleteAllSchedules(): QueryResult<Long> {
    val result = driver.execute(-323_693_899, """DELETE FROM schedule""", 0)
    notifyQueries(-323_693_899) { emit ->
      emit("calendar_source")
      emit("cycle_source")
      emit("manual_entry")
      emit("schedule")
    }
    return result
  }

  /**
   * Deletes every shift type and notifies manual_entry as well, like deleteShiftType.
   */
  public fun deleteAllShiftTypes(): QueryResult<Long> {
    val result = driver.execute(1_166_387_774, """DELETE FROM shift_type""", 0)
    notifyQueries(1_166_387_774) { emit ->
      emit("manual_entry")
      emit("shift_type")
    }
    return result
  }
}
