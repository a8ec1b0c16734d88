/*
 * One calendar_event row, keyed by feed_id and uid together; start and end are held as text and
 * all_day as a Long.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Calendar_event(
  public val feed_id: Long,
  public val uid: String,
  public val start_at: String,
  public val end_at: String,
  public val all_day: Long,
  public val title: String,
)
