package sh.wickedly.wakever.calendar

import kotlinx.serialization.Serializable

/** Where a feed's events come from: an ICS link over HTTP, or a calendar on this device. */
@Serializable
enum class FeedKind {
    ICS,
    DEVICE,
}
