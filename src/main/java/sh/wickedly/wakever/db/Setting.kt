/*
 * One setting row: a required text value stored under a unique text key.
 */
package sh.wickedly.wakever.db

import kotlin.String

public data class Setting(
  public val setting_key: String,
  public val setting_value: String,
)
