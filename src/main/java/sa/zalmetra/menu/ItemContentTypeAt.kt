/*
 * Holds its function and list by reference; an index outside items throws on lookup.
 */
package sa.zalmetra.menu

/** Maps a lazy list index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
