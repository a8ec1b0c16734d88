package sh.wickedly.wakever.schedule

/**
 * A named shift schedule: rhythm [sources] in priority order, and days painted by hand in
 * [manual].
 */
data class Schedule(
    val id: Long,
    val name: String,
    val sources: List<CycleSource>,
    val manual: ManualDays,
)
