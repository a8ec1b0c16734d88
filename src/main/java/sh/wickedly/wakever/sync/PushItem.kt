/*
 * One record with a type, id, base revision, optional payload, encryption and deletion flags, and
 * update time.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * When these fields are missing from the input, decoding gives data, enc and deleted their default
 * values.
 */
@Serializable
data class PushItem(
    val type: String,
    val id: String,
    val baseRev: Int,
    val data: String? = null,
    val enc: Boolean = false,
    val deleted: Boolean = false,
    val updatedAt: String,
)
