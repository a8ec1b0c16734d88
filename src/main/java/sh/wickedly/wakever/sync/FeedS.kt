package sh.wickedly.wakever.sync

import kotlinx.serialization.Serializable
import sh.wickedly.wakever.calendar.FeedKind

/** Serialized calendar feed. */
@Serializable
data class FeedS(
    val kind: FeedKind,
    val ref: String,
    val name: String,
    val color: Long,
    val enabled: Boolean,
)
