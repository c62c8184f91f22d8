/*
 * Indexes items directly, so an out-of-range index throws before key runs.
 */
package sa.zalmetra.menu

/** Maps a lazy list index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
