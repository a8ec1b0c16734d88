/*
 * Maps a list index to the key of that item.
 */
package sh.wickedly.wakever.ui.screens

class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
