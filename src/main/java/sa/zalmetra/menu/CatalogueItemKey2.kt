/*
 * Turns a per-item key function into an index-based one by passing items[index] to key.
 */
package sa.zalmetra.menu

class CatalogueItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
