package sh.wickedly.wakever.sync

/**
 * Thrown when persisted sync state isn't parseable.
 */
class SyncStateCorruptException(message: String, cause: Throwable? = null) : Exception(message, cause)
