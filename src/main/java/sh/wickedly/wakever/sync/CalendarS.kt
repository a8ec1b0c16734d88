/*
 * Serializable sync payload holding calendar feed strings and rules, both defaulting to empty
 * lists.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

@Serializable
data class CalendarS(
    val feeds: List<String> = emptyList(),
    val rules: List<RuleS> = emptyList(),
)
