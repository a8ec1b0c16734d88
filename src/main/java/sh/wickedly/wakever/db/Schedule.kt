/*
 * One schedule row: its autoincremented id and a required name.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Schedule(
  public val id: Long,
  public val name: String,
)
