package sh.wickedly.wakever.ui

/** A calendar feed offered by a wakever://add-feed link: its display [name] and https [url]. */
data class FeedLink(val name: String, val url: String)
