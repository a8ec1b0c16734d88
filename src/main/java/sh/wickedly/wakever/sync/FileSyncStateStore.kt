package sh.wickedly.wakever.sync

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [SyncStateStore] in one file holding the JSON of [SyncState].
 * Writes go to a temp file that is then renamed over [file], so a crash leaves the old or the new
 * state, never half of one.
 */
class FileSyncStateStore(private val file: File) : SyncStateStore {
    private val temp = File(file.path + ".tmp")

    /** Null when nothing was saved yet; an unreadable file throws [SyncStateCorruptException]. */
    override suspend fun load(): String? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null
        try {
            file.readText()
        } catch (e: IOException) {
            throw SyncStateCorruptException("sync state unreadable: ${file.name}", e)
        }
    }

    override suspend fun save(text: String) {
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            FileOutputStream(temp).use {
                it.write(text.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            if (!temp.renameTo(file)) throw IOException("cannot replace ${file.name}")
        }
    }

    /** Forgets the stored state, so the next load starts fresh. */
    fun clear() {
        temp.delete()
        file.delete()
    }
}
