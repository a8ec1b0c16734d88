package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable

// ── Sync payload ────────────────────────────────────────────────────────────

@Serializable
data class CategoryS(
    val name: String,
    val color: Long,
)
