/*
 * One alarm_group row; disabled_until is its only nullable column.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Alarm_group(
  public val id: Long,
  public val name: String,
  public val enabled: Long,
  public val disabled_until: String?,
)
