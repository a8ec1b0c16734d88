package sh.wickedly.wakever.sync

/**
 * Bidirectional index between sync ids and this device's local ids, per type, built from id-map
 * entries keyed as "type:syncId".
 */
internal class IdMap(entries: Map<String, SyncEntry>) {
    private val toSync = HashMap<Pair<String, Long>, String>() // (type, localId) -> syncId
    private val toLocal = HashMap<Pair<String, String>, Long>() // (type, syncId) -> localId

    init {
        for ((syncId, entry) in entries) {
            // Entries without a local id are left unmapped.
            val localId = entry.localId ?: continue
            // Splits at the first colon, so sync ids may contain colons; without one, the whole
            // key becomes both type and id.
            val type = syncId.substringBefore(':')
            val id = syncId.substringAfter(':')
            // With duplicates, the later entry wins.
            toSync[type to localId] = id
            toLocal[type to id] = localId
        }
    }

    fun sync(type: String, localId: Long?): String? = localId?.let { toSync[type to it] }

    fun local(type: String, syncId: String?): Long? = syncId?.let { toLocal[type to it] }
}
