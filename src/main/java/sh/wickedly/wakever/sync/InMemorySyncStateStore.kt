/*
 * Keeps sync state in a field; load returns the last saved text, else the constructor's value.
 */
package sh.wickedly.wakever.sync

/** Process-memory [SyncStateStore]; persists nothing. */
class InMemorySyncStateStore(private var text: String? = null) : SyncStateStore {
    override suspend fun load(): String? = text
    override suspend fun save(text: String) { this.text = text }
}
