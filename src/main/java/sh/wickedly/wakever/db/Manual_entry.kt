/*
 * One manual_entry row; the primary key allows one entry per schedule and date, with optional
 * times.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Manual_entry(
  public val schedule_id: Long,
  public val date: String,
  public val shift_type_id: Long,
  public val start_time: String?,
  public val end_time: String?,
)
