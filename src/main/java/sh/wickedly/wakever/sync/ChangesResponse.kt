package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

// ── Response models ─────────────────────────────────────────────────────────

@Serializable
data class ChangesResponse(
    val items: List<RemoteItem>,
    val cursor: Long,
    val more: Boolean = false,
)
