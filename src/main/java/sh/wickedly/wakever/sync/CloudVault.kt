package sh.wickedly.wakever.sync

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import sh.wickedly.wakever.integrations.spotify.Spotify

/**
 * This device's [IntegrationVault]. Spotify keeps its own credentials and is read and written
 * through [Spotify]; any other id is kept here sealed with [SyncCrypto] under the passphrase key.
 * Key and sealed values live in the app's no-backup dir, so a backup never carries them. The vault
 * is unlocked while a key is set, which lasts until [lock].
 */
class CloudVault(
    private val app: Context,
    private val spotify: Spotify,
) : IntegrationVault {
    private val fileLock = Any()

    @Volatile
    private var key: ByteArray? = null

    // Resolved on use, not in the constructor: the container is built before the first unlock.
    private val keyFile: File get() = File(app.noBackupFilesDir, "cloud-vault.key")
    private val itemsFile: File get() = File(app.noBackupFilesDir, "cloud-vault.json")

    /** Takes [key] as the passphrase key and keeps it on this device. */
    suspend fun setKey(key: ByteArray) {
        withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                writeAtomically(keyFile, Base64.getEncoder().encodeToString(key))
                this@CloudVault.key = key.copyOf()
            }
        }
    }

    /** Forgets the key on this device; the sealed values stay for the next unlock. */
    suspend fun lock() {
        withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                key = null
                keyFile.delete()
            }
        }
    }

    override suspend fun isUnlocked(): Boolean = withContext(Dispatchers.IO) { currentKey() != null }

    override suspend fun read(id: String): String? = withContext(Dispatchers.IO) {
        if (id == SPOTIFY) return@withContext spotify.credentialsJson()
        val k = currentKey() ?: return@withContext null
        val sealed = items()[id] ?: return@withContext null
        // A value sealed under an earlier key (before a reset) reads as absent.
        runCatching { SyncCrypto.open(k, id, sealed) }.getOrNull()
    }

    override suspend fun write(id: String, json: String?) {
        withContext(Dispatchers.IO) {
            if (id == SPOTIFY) {
                spotify.restoreCredentials(json)
                return@withContext
            }
            synchronized(fileLock) {
                val items = items().toMutableMap()
                if (json == null) items.remove(id) else items[id] = seal(id, json)
                writeAtomically(itemsFile, syncJson.encodeToString(items))
            }
        }
    }

    override suspend fun ids(): List<String> = withContext(Dispatchers.IO) {
        items().keys.toList() + listOfNotNull(SPOTIFY.takeIf { spotify.credentialsJson() != null })
    }

    override fun seal(id: String, json: String): String = SyncCrypto.seal(requireKey(), id, json)

    override fun open(id: String, sealed: String): String = SyncCrypto.open(requireKey(), id, sealed)

    private fun requireKey(): ByteArray = currentKey() ?: throw IllegalStateException("vault is locked")

    /** The key in memory, or else the one kept on disk; an unreadable key file counts as none. */
    private fun currentKey(): ByteArray? = key ?: runCatching {
        keyFile.takeIf { it.exists() }?.readText()?.let { Base64.getDecoder().decode(it.trim()) }
    }.getOrNull()?.also { key = it }

    private fun items(): Map<String, String> {
        val file = itemsFile
        if (!file.exists()) return emptyMap()
        return syncJson.decodeFromString<Map<String, String>>(file.readText())
    }

    /** Writes a temp file and renames it over [file], so a crash leaves the old or the new text. */
    private fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        FileOutputStream(temp).use {
            it.write(text.toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        if (!temp.renameTo(file)) throw IOException("cannot replace ${file.name}")
    }

    private companion object {
        /** The integration id whose credentials [Spotify] keeps itself. */
        const val SPOTIFY = "spotify"
    }
}
