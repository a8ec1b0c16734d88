/*
 * One category row: an autoincremented id, a name and an integer color.
 */
package sh.wickedly.wakever.db

import kotlin.Long
import kotlin.String

public data class Category(
  public val id: Long,
  public val name: String,
  public val color: Long,
)
