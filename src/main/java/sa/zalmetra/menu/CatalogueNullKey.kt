/*
 * Key selector that returns null for every item, whatever its value.
 */
package sa.zalmetra.menu

object CatalogueNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
