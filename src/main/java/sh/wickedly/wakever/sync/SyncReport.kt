package sh.wickedly.wakever.sync

/** Result of one sync run. */
data class SyncReport(
    val pulled: Int = 0,
    val applied: Int = 0,
    val pushed: Int = 0,
    val conflicts: Int = 0,
    val rejected: List<String> = emptyList(),
    val skipped: List<String> = emptyList(),
)
