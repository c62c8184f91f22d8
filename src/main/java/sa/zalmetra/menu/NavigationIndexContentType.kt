/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package sa.zalmetra.menu

class NavigationIndexContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
