/*
 * One shift_type row; start_time and end_time may be null, and the table gives sort a default of
 * 0.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Shift_type(
  public val id: Long,
  public val name: String,
  public val color: Long,
  public val day_kind: String,
  public val start_time: String?,
  public val end_time: String?,
  public val sort: Long,
)
