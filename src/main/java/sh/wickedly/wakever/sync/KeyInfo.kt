package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/** The persisted vault key state: salt + verifier to derive/unlock, and the KDF it's for. */
@Serializable
data class KeyInfo(val salt: String, val verifier: String, val kdf: String)
