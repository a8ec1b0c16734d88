package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * Een conflict tussen de server-versie [remote] en de lokale versie
 * [localJson], die `null` kan zijn.
 */
@Serializable
data class SyncConflict(
    val type: String,
    val id: String,
    val remote: RemoteItem,
    val localJson: String?,
)
