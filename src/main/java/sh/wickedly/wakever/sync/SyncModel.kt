package sh.wickedly.wakever.sync

// Composite key in the form "type:id".
fun String.key(id: String): String = "$this:$id"
