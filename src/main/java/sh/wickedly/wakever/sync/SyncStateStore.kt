package sh.wickedly.wakever.sync

/**
 * Storage for the device's serialized [SyncState] payload.
 * Returns the stored string verbatim.
 */
interface SyncStateStore {
    /**
     * A null result carries no payload; parsing non-null text is left to callers.
     */
    suspend fun load(): String?
    suspend fun save(text: String)
}
