package sh.wickedly.wakever.model

import kotlinx.datetime.LocalDate

/**
 * A group of alarms that can be switched off together. While [disabledUntil] is set, the group's
 * alarms stay silent on days before that date.
 */
data class AlarmGroup(
    val id: Long = 0L,
    val name: String,
    val enabled: Boolean = true,
    val disabledUntil: LocalDate? = null,
)
