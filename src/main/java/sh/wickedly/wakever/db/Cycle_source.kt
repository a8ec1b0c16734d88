/*
 * One cycle_source row; a schedule may have several, each with its own priority.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Cycle_source(
  public val id: Long,
  public val schedule_id: Long,
  public val priority: Long,
  public val anchor: String,
  public val pattern: String,
)
