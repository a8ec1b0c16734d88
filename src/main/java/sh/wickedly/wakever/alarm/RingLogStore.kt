package sh.wickedly.wakever.alarm

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Jurnalul de tragere. Totul pe un singur string în SharedPreferences, în
 * stocarea protejată a dispozitivului.
 */
class RingLogStore(context: Context) {
    /**
     * Device-protected storage can be read before the user first unlocks after a reboot, so the
     * log is available during direct boot.
     */
    private val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("ring_log", Context.MODE_PRIVATE)

    /** Obiect-monitor pentru scrierile sincronizate. */
    private val lock = Any()

    /**
     * Loaded once at construction. A missing key passes null to the parser.
     */
    private val _entries = MutableStateFlow(RingLogCodec.parse(prefs.getString(KEY, null)))
    val entries: StateFlow<List<RingLogEntry>> = _entries

    /** Înscrie o tragere. Read-modify-write întreg, sub lock, apoi salvat în SharedPreferences. */
    fun upsert(entry: RingLogEntry) {
        // Holding the lock across read, change and write keeps concurrent upserts from overwriting
        // each other's entries.
        synchronized(lock) {
            val next = RingLogCodec.upsert(_entries.value, entry)
            _entries.value = next
            // flow-ul se actualizează imediat; scrierea pe disc e asincronă (apply)
            prefs.edit().putString(KEY, RingLogCodec.encode(next)).apply()
        }
    }

    /**
     * Citește intrarea (alarmId, firedAtMs), o transformă şi o rescrie — în cadrul
     * aceluiaşi lock pe care îl folosește upsert. Dacă intrarea nu există, nu face nimic.
     */
    fun update(alarmId: Long, firedAtMs: Long, change: (RingLogEntry) -> RingLogEntry) {
        synchronized(lock) {
            // An entry is identified by alarmId and firedAtMs together.
            val entry = _entries.value.find { it.alarmId == alarmId && it.firedAtMs == firedAtMs }
                ?: return
            // upsert takes the same lock again. JVM monitors are reentrant, so this nested call
            // does not deadlock.
            upsert(change(entry))
        }
    }

    fun lastFiredAt(alarmId: Long): Long? = RingLogCodec.lastFiredAt(_entries.value, alarmId)

    private companion object {
        const val KEY = "entries"
    }
}
