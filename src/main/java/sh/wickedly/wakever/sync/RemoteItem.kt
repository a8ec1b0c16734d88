package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

/**
 * 单条远端条目。
 */
@Serializable
data class RemoteItem(
    val type: String,
    val id: String,
    val rev: Int,
    val seq: Long = 0,
    val data: String? = null,
    val enc: Boolean = false,
    val deleted: Boolean = false,
    val updatedAt: String = "",
    val deviceId: String = "",
)
