package sh.wickedly.wakever.schedule

import kotlinx.datetime.LocalDate

/** Days painted by hand: the shift type id per date, and own shift times where given. */
data class ManualDays(
    val entries: Map<LocalDate, Long> = emptyMap(),
    val times: Map<LocalDate, TimeOverride> = emptyMap(),
)
