/*
 * One snooze row, at most one per alarm; the table gives count a default of 0.
 */
package sh.wickedly.wakever.db

import kotlin.Long

public data class Snooze(
  public val alarm_id: Long,
  public val until_ms: Long,
  public val count: Long,
)
