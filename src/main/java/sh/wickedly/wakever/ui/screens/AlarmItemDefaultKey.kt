package sh.wickedly.wakever.ui.screens

/** Default for list items: returns null for every item. */
object AlarmItemDefaultKey : (Any) -> Any? {
    /**
     * A null key means no custom key, so items are told apart by position.
     */
    override fun invoke(item: Any): Any? = null
}
