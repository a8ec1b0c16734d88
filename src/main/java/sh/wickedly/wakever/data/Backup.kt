package sh.wickedly.wakever.data

import android.content.Context
import android.net.Uri
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import sh.wickedly.wakever.sync.IdMap
import sh.wickedly.wakever.sync.SyncCodec
import sh.wickedly.wakever.sync.SyncEntry
import sh.wickedly.wakever.sync.SyncType
import sh.wickedly.wakever.sync.localSnapshot
import sh.wickedly.wakever.sync.syncJson

/** All data and settings as one JSON file: type → local id → the item in its sync form, referring by local ids. */
object Backup {

    suspend fun export(context: Context, repository: WakeverRepository, uri: Uri) {
        val snap = repository.localSnapshot()
        val ids = IdMap(SyncType.ORDER.flatMap { t -> SyncCodec.localIds(t, snap).map { "$t:$it" to SyncEntry(it) } }.toMap())
        val data = SyncType.ORDER.associateWith { t ->
            SyncCodec.localIds(t, snap).mapNotNull { id ->
                SyncCodec.encode(t, id, snap, ids)?.let { "$id" to syncJson.parseToJsonElement(it) }
            }.toMap()
        }
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(syncJson.encodeToString(data).toByteArray()) }
    }

    /** Replaces everything stored with the backup at [uri]; items get new ids. */
    suspend fun import(context: Context, repository: WakeverRepository, uri: Uri) {
        val text = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        val data = syncJson.decodeFromString<Map<String, Map<String, JsonElement>>>(text)
        repository.deleteAllAlarms()
        repository.deleteAllSchedules()
        repository.deleteAllGroups()
        repository.deleteAllCategories()
        repository.deleteAllFeeds()
        repository.deleteAllShiftTypes()
        val snap = repository.localSnapshot()
        val entries = mutableMapOf<String, SyncEntry>()
        // In dependency order, so the items an item refers to already have their new ids.
        for (type in SyncType.ORDER) {
            val ids = IdMap(entries.toMap())
            data[type].orEmpty().forEach { (old, item) ->
                SyncCodec.apply(repository, type, null, "$item", ids, snap)?.let { entries["$type:$old"] = SyncEntry(it) }
            }
        }
    }
}
