package sh.wickedly.wakever.model

/** A label with a colour for sorting alarms; [color] is ARGB. */
data class Category(
    val id: Long = 0L,
    val name: String,
    val color: Long,
)
