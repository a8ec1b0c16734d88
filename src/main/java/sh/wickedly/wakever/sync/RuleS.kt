/*
 * Holds a serializable pair of a match string and a shift type.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

@Serializable
data class RuleS(val match: String, val shiftType: String)
