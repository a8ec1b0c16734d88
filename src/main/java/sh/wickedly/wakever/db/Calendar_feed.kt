/*
 * One calendar_feed row; last_sync_ms and last_error may be null, and color, enabled and
 * last_sync_ms are integers held as Long.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Calendar_feed(
  public val id: Long,
  public val kind: String,
  public val ref: String,
  public val name: String,
  public val color: Long,
  public val enabled: Long,
  public val last_sync_ms: Long?,
  public val last_error: String?,
)
