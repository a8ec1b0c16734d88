package sh.wickedly.wakever.sync

/** Stores sealed integration credentials by id without interpreting them. */
interface IntegrationVault {
    suspend fun isUnlocked(): Boolean
    suspend fun read(id: String): String?
    /** Stores [json] under [id]; `null` deletes it. */
    suspend fun write(id: String, json: String?)
    suspend fun ids(): List<String>
    /**
     * Sealing and opening don't suspend, unlike the storage calls above.
     * [open] throws when [sealed] cannot be opened (locked vault, other key, altered bytes).
     */
    fun seal(id: String, json: String): String
    fun open(id: String, sealed: String): String
}
