/*
 * Serializable sync record whose fields all default, so decoding tolerates omitted fields.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncEntry(
    val localId: Long? = null,
    val rev: Int = 0,
    val hash: String = "",
)
