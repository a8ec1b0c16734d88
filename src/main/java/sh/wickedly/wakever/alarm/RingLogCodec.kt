package sh.wickedly.wakever.alarm

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The ring log's stored form: a JSON list of [RingLogEntry], oldest first, at most [MAX_ENTRIES]
 * long. An entry is identified by alarmId and firedAtMs together.
 */
object RingLogCodec {
    const val MAX_ENTRIES = 50

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(RingLogEntry.serializer())

    /** Null, blank or unreadable text gives an empty log. */
    fun parse(text: String?): List<RingLogEntry> {
        if (text.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString(serializer, text) }.getOrDefault(emptyList())
    }

    fun encode(entries: List<RingLogEntry>): String = json.encodeToString(serializer, entries)

    /** Replaces the entry with the same alarmId and firedAtMs, or adds it; keeps the newest entries. */
    fun upsert(entries: List<RingLogEntry>, entry: RingLogEntry): List<RingLogEntry> =
        (entries.filterNot { it.alarmId == entry.alarmId && it.firedAtMs == entry.firedAtMs } + entry)
            .sortedBy { it.firedAtMs }
            .takeLast(MAX_ENTRIES)

    /** When [alarmId] last fired, or null if the log holds no ring of it. */
    fun lastFiredAt(entries: List<RingLogEntry>, alarmId: Long): Long? =
        entries.filter { it.alarmId == alarmId }.maxOfOrNull { it.firedAtMs }
}
