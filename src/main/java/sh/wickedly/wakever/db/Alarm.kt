/*
 * One row of the alarm table, field for field; the nullable fields are its columns without NOT
 * NULL, and INTEGER columns such as enabled arrive as Long.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Alarm(
  public val id: Long,
  public val label: String,
  public val category_id: Long?,
  public val group_id: Long?,
  public val enabled: Long,
  public val sound: String?,
  public val profile_override: String,
  public val trigger_json: String,
  public val skip_holidays: Long,
  public val challenge: String,
  public val series: String?,
  public val extras: String?,
)
