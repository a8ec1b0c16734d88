package sh.wickedly.wakever.sync

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import sh.wickedly.wakever.calendar.FeedKind
import sh.wickedly.wakever.data.WakeverRepository
import sh.wickedly.wakever.model.AlarmSound

val syncJson = Json {
    // Unknown keys are skipped, so extra fields in a body never fail decoding.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Read the local state into the sync model. */
suspend fun WakeverRepository.localSnapshot(): LocalSnapshot {
    val snap = currentSnapshot()
    return LocalSnapshot(
        snap.shiftTypes,
        categories.first().associateBy { it.id },
        snap.groups,
        // Only ICS feeds are taken.
        currentFeeds()
            .filter { it.kind == FeedKind.ICS }
            .associateBy { it.id },
        snap.schedules,
        calendarRules.first(),
        snap.alarms.associateBy { it.id },
        currentSettings(),
    )
}

/** True when the alarm's sound decodes to a device URI. */
fun isDeviceSound(sound: String?): Boolean =
    sound != null && AlarmSound.decode(sound) is AlarmSound.Uri

/**
 * Hash of an encoded body: 64-bit FNV-1a, as 16 hex digits.
 */
fun contentHash(text: String): String {
    var hash = 0xcbf29ce484222325uL
    for (byte in text.encodeToByteArray()) {
        // XOR comes before the multiply; ULong wraps modulo 2^64, so overflow is expected.
        hash = (hash xor byte.toUByte().toULong()) * 0x100000001b3uL
    }
    // Padding keeps 16 digits when leading nibbles are zero; empty text gives cbf29ce484222325.
    return hash.toString(16).padStart(16, '0')
}
