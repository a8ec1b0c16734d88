/*
 * Holds the outcome of pushing one item, identified by its type and id.
 */
package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input may omit them when decoded.
 */
@Serializable
data class PushResult(
    val type: String,
    val id: String,
    val status: String,
    val rev: Int? = null,
    val seq: Long? = null,
    val current: RemoteItem? = null,
    val reason: String? = null,
)
