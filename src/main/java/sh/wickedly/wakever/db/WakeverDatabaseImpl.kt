/*
 * Builds the concrete database behind WakeverDatabase. The two KClass extensions hand the
 * interface's companion its schema and a new instance, and each instance shares one SqlDriver
 * between its transaction support and its query object. Schema version 1 creates all fourteen
 * tables in one pass, ordered so each referenced table is created before the tables that refer to
 * it; its migrate runs no statements.
 */
package sh.wickedly.wakever.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.Long
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Read by WakeverDatabase.Schema, so the private class's schema is reachable only through the
 * interface.
 */
internal val KClass<WakeverDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = WakeverDatabaseImpl.Schema

/**
 * Called by WakeverDatabase.invoke; each call builds a new instance on the given driver.
 */
internal fun KClass<WakeverDatabase>.newInstance(driver: SqlDriver): WakeverDatabase =
    WakeverDatabaseImpl(driver)

/**
 * Private, so the rest of the program works only with the WakeverDatabase interface.
 */
private class WakeverDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), WakeverDatabase {
  // Built once per instance on the same driver that TransacterImpl uses, so queries and
  // transactions share one connection source.
  override val wakeverQueries: WakeverQueries = WakeverQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1, the version whose tables create builds below.
    override val version: Long
      get() = 1

    // One execute per table, with no cached statement identifier (null) and no bind parameters
    // (0); trimMargin strips the leading pipe margins before the SQL reaches the driver.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Referenced by manual_entry further down; sort falls back to 0 when an insert leaves it
      // out.
      driver.execute(null, """
          |CREATE TABLE shift_type (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  name TEXT NOT NULL,
          |  color INTEGER NOT NULL,
          |  day_kind TEXT NOT NULL,
          |  start_time TEXT,
          |  end_time TEXT,
          |  sort INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE schedule (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  name TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cycle_source (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  schedule_id INTEGER NOT NULL REFERENCES schedule(id) ON DELETE CASCADE,
          |  priority INTEGER NOT NULL,
          |  anchor TEXT NOT NULL,
          |  pattern TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key makes a second entry for the same schedule and date a conflict instead
      // of a new row.
      driver.execute(null, """
          |CREATE TABLE manual_entry (
          |  schedule_id INTEGER NOT NULL REFERENCES schedule(id) ON DELETE CASCADE,
          |  date TEXT NOT NULL,
          |  shift_type_id INTEGER NOT NULL REFERENCES shift_type(id) ON DELETE CASCADE,
          |  start_time TEXT,
          |  end_time TEXT,
          |  PRIMARY KEY (schedule_id, date)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE category (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  name TEXT NOT NULL,
          |  color INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE alarm_group (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  name TEXT NOT NULL,
          |  enabled INTEGER NOT NULL DEFAULT 1,
          |  disabled_until TEXT
          |)
          """.trimMargin(), 0)
      // With SQLite foreign-key enforcement on, deleting a category or group sets the link here to
      // NULL and keeps the alarm.
      driver.execute(null, """
          |CREATE TABLE alarm (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  label TEXT NOT NULL,
          |  category_id INTEGER REFERENCES category(id) ON DELETE SET NULL,
          |  group_id INTEGER REFERENCES alarm_group(id) ON DELETE SET NULL,
          |  enabled INTEGER NOT NULL DEFAULT 1,
          |  sound TEXT,
          |  profile_override TEXT NOT NULL,
          |  trigger_json TEXT NOT NULL,
          |  skip_holidays INTEGER NOT NULL DEFAULT 0,
          |  challenge TEXT NOT NULL,
          |  series TEXT,
          |  extras TEXT
          |)
          """.trimMargin(), 0)
      // At most one override per alarm and date; with foreign-key enforcement on, the rows go with
      // their alarm.
      driver.execute(null, """
          |CREATE TABLE alarm_override (
          |  alarm_id INTEGER NOT NULL REFERENCES alarm(id) ON DELETE CASCADE,
          |  date TEXT NOT NULL,
          |  action TEXT NOT NULL,
          |  time TEXT,
          |  PRIMARY KEY (alarm_id, date)
          |)
          """.trimMargin(), 0)
      // alarm_id doubles as the primary key, so an alarm has at most one snooze row; count starts
      // at 0 unless given.
      driver.execute(null, """
          |CREATE TABLE snooze (
          |  alarm_id INTEGER PRIMARY KEY REFERENCES alarm(id) ON DELETE CASCADE,
          |  until_ms INTEGER NOT NULL,
          |  count INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Same one-row-per-alarm shape as snooze, without a count.
      driver.execute(null, """
          |CREATE TABLE series_done (
          |  alarm_id INTEGER PRIMARY KEY REFERENCES alarm(id) ON DELETE CASCADE,
          |  until_ms INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Plain key-value store; the key is the primary key, so writing an existing key conflicts
      // instead of adding a duplicate.
      driver.execute(null, """
          |CREATE TABLE setting (
          |  setting_key TEXT NOT NULL PRIMARY KEY,
          |  setting_value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE calendar_feed (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  kind TEXT NOT NULL,
          |  ref TEXT NOT NULL,
          |  name TEXT NOT NULL,
          |  color INTEGER NOT NULL,
          |  enabled INTEGER NOT NULL DEFAULT 1,
          |  last_sync_ms INTEGER,
          |  last_error TEXT
          |)
          """.trimMargin(), 0)
      // An event is identified by uid within its feed, so the same uid in two feeds gives two
      // rows.
      driver.execute(null, """
          |CREATE TABLE calendar_event (
          |  feed_id INTEGER NOT NULL REFERENCES calendar_feed(id) ON DELETE CASCADE,
          |  uid TEXT NOT NULL,
          |  start_at TEXT NOT NULL,
          |  end_at TEXT NOT NULL,
          |  all_day INTEGER NOT NULL DEFAULT 0,
          |  title TEXT NOT NULL,
          |  PRIMARY KEY (feed_id, uid)
          |)
          """.trimMargin(), 0)
      // feed_ids is one text column rather than a link table, so the database does not check those
      // ids against calendar_feed.
      driver.execute(null, """
          |CREATE TABLE calendar_source (
          |  schedule_id INTEGER PRIMARY KEY REFERENCES schedule(id) ON DELETE CASCADE,
          |  feed_ids TEXT NOT NULL,
          |  rules TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Reached only when every execute above returned; an exception from any of them leaves
      // create before this line.
      return QueryResult.Unit
    }

    // Returns at once without touching the driver, whatever oldVersion, newVersion and callbacks
    // hold.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
