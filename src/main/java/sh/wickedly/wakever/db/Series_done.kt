/*
 * One series_done row, at most one per alarm, holding an until_ms value.
 */
package sh.wickedly.wakever.db

import kotlin.Long

public data class Series_done(
  public val alarm_id: Long,
  public val until_ms: Long,
)
