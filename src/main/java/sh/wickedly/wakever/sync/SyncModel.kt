package sh.wickedly.wakever.sync

// Composite key in the form "type:id".
fun key(type: String, id: String): String = "$type:$id"
