/*
 * The database's entry point: a Transacter that exposes the queries object. Its Schema and invoke
 * delegate to the KClass extensions that reach the private WakeverDatabaseImpl, so callers never
 * name that class.
 */
package sh.wickedly.wakever.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

public interface WakeverDatabase : Transacter {
  public val wakeverQueries: WakeverQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = WakeverDatabase::class.schema

    /**
     * Passing one driver here gives one instance whose transactions and queries both run on that
     * driver.
     */
    public operator fun invoke(driver: SqlDriver): WakeverDatabase =
        WakeverDatabase::class.newInstance(driver)
  }
}
