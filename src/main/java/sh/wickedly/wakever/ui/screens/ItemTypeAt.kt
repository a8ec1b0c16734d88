/*
 * Maps a list index to that item's content type.
 */
package sh.wickedly.wakever.ui.screens

class ItemTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
