package sh.wickedly.wakever.ui.screens

/** Default for list items: returns null for every item. */
object AlarmItemDefaultContentType : (Any) -> Any? {
    /**
     * A null content type puts every item in the same type, so any item can reuse another's
     * composition.
     */
    override fun invoke(item: Any): Any? = null
}
