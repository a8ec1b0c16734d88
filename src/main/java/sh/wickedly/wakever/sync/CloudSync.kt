package sh.wickedly.wakever.sync

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sh.wickedly.wakever.Endpoints
import sh.wickedly.wakever.data.WakeverRepository

/**
 * App-level facade for cloud sync: manual and automatic runs, key state and status
 * for the UI.
 */
class CloudSync(
    private val context: Context,
    private val repository: WakeverRepository,
    val auth: CloudAuth,
    private val vault: CloudVault,
) {
    // Device-protected storage, so the sync prefs stay readable before first unlock.
    private val prefs =
        context
            .createDeviceProtectedStorageContext()
            .getSharedPreferences("cloud_sync", Context.MODE_PRIVATE)

    // Sync state lives in device-protected storage for the same reason.
    private val store = FileSyncStateStore(
        File(context.createDeviceProtectedStorageContext().filesDir, "cloud-sync-state.json"),
    )
    // Built on each use (they keep no state of their own), so the address follows the setting.
    private val api get() = HttpSyncApi(Endpoints.url(context, "sync_url", "https://sync.example")) { auth.accessToken() }
    private val engine get() =
        SyncEngine(
            repository,
            api,
            store,
            { UUID.randomUUID().toString() },
            { Instant.now().toString() },
            vault,
        )

    private val mutex = Mutex()

    /**
     * A stored 0 means no sync has finished yet and becomes a null lastSyncMillis.
     */
    private val _status =
        MutableStateFlow(
            CloudSyncStatus(lastSyncMillis = prefs.getLong(KEY_LAST, 0).takeIf { it > 0 }),
        )
    val status: StateFlow<CloudSyncStatus> = _status

    suspend fun onSignedIn() {
        // A different account than last time: drop the local sync state.
        val signedInSub = auth.currentSub()
        // A full pull happens only when both subs are known and differ, so a first sign-in (no
        // lastSub yet) keeps the existing state.
        val needFullPull =
            auth.lastSub != null && signedInSub != null && auth.lastSub != signedInSub
        if (needFullPull) store.clear()
        // Only remember a readable sub, so a later comparison has something to compare against.
        if (signedInSub != null) auth.lastSub = signedInSub
        CloudSyncWorker.ensureScheduled(context)
        syncNow()
    }

    /**
     * Stops the background worker and resets the running/error flags. Sync state that
     * was marked corrupt by an earlier run is cleared here.
     */
    fun onSignedOut() {
        // The flag is set when a run hits SyncStateCorruptException and is acted on only here, so
        // corrupt state survives until sign-out.
        if (prefs.getBoolean(KEY_STATE_CORRUPT, false)) {
            store.clear()
            prefs.edit().remove(KEY_STATE_CORRUPT).apply()
        }
        CloudSyncWorker.cancel(context)
        _status.update { it.copy(running = false, needsLogin = false, error = null) }
    }

    suspend fun syncNow(): Result<SyncReport> =
        mutex.withLock {
            if (!auth.signedIn.value) return Result.failure(SyncAuthException("niet aangemeld"))
            _status.update { it.copy(running = true, error = null, needsLogin = false) }
            return try {
                val report = engine.sync()
                val now = System.currentTimeMillis()
                prefs.edit().putLong(KEY_LAST, now).apply()
                _status.update {
                    it.copy(running = false, lastSyncMillis = now, lastReport = report)
                }
                refreshConflicts()
                Result.success(report)
            } catch (e: SyncAuthException) {
                _status.update { it.copy(running = false, needsLogin = true, error = e.message) }
                Result.failure(e)
            } catch (e: SyncStateCorruptException) {
                prefs.edit().putBoolean(KEY_STATE_CORRUPT, true).apply()
                _status.update { it.copy(running = false, error = e.message) }
                Result.failure(e)
            } catch (e: Exception) {
                val msg = e.message ?: e::class.simpleName
                _status.update { it.copy(running = false, error = msg) }
                Result.failure(e)
            }
        }

    // --- file key state (zero-knowledge) ---

    private val _keys = MutableStateFlow(KeyState.UNKNOWN)
    val keys: StateFlow<KeyState> = _keys

    suspend fun refreshKeys() {
        if (!auth.signedIn.value) {
            _keys.value = KeyState.UNKNOWN
            return
        }
        if (vault.isUnlocked()) {
            _keys.value = KeyState.UNLOCKED
            return
        }
        // A null key info means no key was set up yet; any request failure leaves the state
        // UNKNOWN.
        _keys.value =
            runCatching { api.keyInfo() }.fold(
                onSuccess = { if (it == null) KeyState.NOT_SET_UP else KeyState.LOCKED },
                onFailure = { KeyState.UNKNOWN },
            )
    }

    /** Null on success, otherwise a KEY_* code or an error message. */
    suspend fun setUpPassphrase(passphrase: String): String? =
        guarded {
            val salt = SyncCrypto.newSalt()
            val key = withContext(Dispatchers.Default) { SyncCrypto.deriveKey(passphrase, salt) }
            // The KDF label is stored with the salt so unlock can derive the key with the same
            // parameters.
            val info = KeyInfo(salt, SyncCrypto.verifier(key), SyncCrypto.KDF)
            // The server refuses when key info already exists; the local key is then never stored.
            if (!api.setKeyInfo(info)) return@guarded KEY_EXISTS
            vault.setKey(key)
            refreshKeys()
            // One cycle encrypts the local data onto the server.
            syncNow()
            null
        }

    suspend fun unlock(passphrase: String): String? =
        guarded {
            val info = api.keyInfo() ?: return@guarded KEY_MISSING
            val key = withContext(Dispatchers.Default) { SyncCrypto.deriveKey(passphrase, info.salt, info.kdf) }
            // The verifier is checked before setKey, so a wrong passphrase never reaches the
            // vault.
            if (!SyncCrypto.verify(key, info.verifier)) return@guarded KEY_WRONG
            vault.setKey(key)
            refreshKeys()
            syncNow() // pull + decrypt the server data onto this device
            null
        }

    /**
     * Lost passphrase: resets the key info on the server, forgets the local key and
     * sets up a fresh one.
     */
    suspend fun resetPassphrase(newPassphrase: String): String? =
        guarded {
            api.resetKeyInfo()
            // The local key is dropped before the new setup, so a failed setup leaves the vault
            // locked.
            vault.lock() // old key is gone server-side; drop the local one too
            setUpPassphrase(newPassphrase)
        }

    /** Forget the key on this device only. */
    suspend fun lockDevice() {
        vault.lock()
        refreshKeys()
    }

    /**
     * Errors come back as strings rather than exceptions: null means success. The running flag is
     * left untouched.
     */
    private suspend fun guarded(block: suspend () -> String?): String? =
        try {
            block()
        } catch (e: SyncAuthException) {
            // Only needsLogin is set here; error keeps its previous value.
            _status.update { it.copy(needsLogin = true) }
            e.message
        } catch (e: Exception) {
            e.message ?: e::class.simpleName
        }

    // --- conflicts ---

    suspend fun refreshConflicts() {
        // Failures are swallowed and shown as an empty conflict list.
        val list = runCatching { engine.conflicts() }.getOrDefault(emptyList())
        _status.update { it.copy(conflicts = list) }
    }

    suspend fun resolve(conflict: SyncConflict, keepLocal: Boolean) {
        // Mutex is not reentrant, so the lock must be released before syncNow below takes it
        // again; calling syncNow inside this block would suspend forever.
        mutex.withLock { engine.resolve(conflict.type, conflict.id, keepLocal) }
        refreshConflicts()
        if (keepLocal) syncNow()
    }

    // --- auto-sync: local changes debounced ---

    /**
     * Loads the current conflicts, then watches [changes] (drop 1 = the initial emission
     * on subscription) and syncs, debounced, when signed in and not mid-run.
     */
    fun startAutoSync(
        scope: CoroutineScope,
        changes: Flow<*>,
    ) {
        scope.launch { refreshConflicts() }
        scope.launch {
            changes
                .drop(1)
                .debounce(30_000L)
                .collect {
                    // A change that arrives mid-run is dropped rather than queued; only the next
                    // emission from changes triggers another sync.
                    if (auth.signedIn.value && !_status.value.running) {
                        syncNow()
                    }
                }
        }
    }

    companion object {
        private const val KEY_LAST = "last"
        private const val KEY_STATE_CORRUPT = "state_corrupt"
        const val KEY_EXISTS = "key:exists"
        const val KEY_MISSING = "key:missing"
        const val KEY_WRONG = "key:wrong"
    }
}
