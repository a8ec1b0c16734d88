/*
 * Serializable snapshot of one device's sync progress: cursor, entries, conflicts and pending
 * remote items.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * Only deviceId lacks a default; every other field starts at zero or empty.
 */
@Serializable
data class SyncState(
    val deviceId: String,
    val cursor: Long = 0,
    val entries: Map<String, SyncEntry> = emptyMap(),
    val conflicts: List<SyncConflict> = emptyList(),
    val pending: List<RemoteItem> = emptyList(),
)
