/*
 * One calendar_source row, at most one per schedule, since schedule_id is its primary key.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Calendar_source(
  public val schedule_id: Long,
  public val feed_ids: String,
  public val rules: String,
)
