package sh.wickedly.wakever.calendar

/**
 * A calendar whose events are kept in calendar_event: an ICS link or a device calendar, by
 * [ref]. [lastSyncMs] and [lastError] tell how the last sync went.
 */
data class CalendarFeed(
    val id: Long,
    val kind: FeedKind,
    val ref: String,
    val name: String,
    val color: Long,
    val enabled: Boolean,
    val lastSyncMs: Long?,
    val lastError: String?,
)
