package sh.wickedly.wakever.sync

/** Status van de cloud-synchronisatie. */
data class CloudSyncStatus(
    val running: Boolean = false,
    val lastSyncMillis: Long? = null,
    val lastReport: SyncReport? = null,
    val error: String? = null,
    val needsLogin: Boolean = false,
    val conflicts: List<SyncConflict> = emptyList(),
)
