/*
 * One alarm_override row, keyed by alarm_id and date together; time may be null.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Alarm_override(
  public val alarm_id: Long,
  public val date: String,
  public val action: String,
  public val time: String?,
)
