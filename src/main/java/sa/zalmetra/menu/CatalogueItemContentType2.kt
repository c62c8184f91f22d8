/*
 * Turns a per-item content-type function into an index-based one by passing items[index] to
 * contentType.
 */
package sa.zalmetra.menu

class CatalogueItemContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
