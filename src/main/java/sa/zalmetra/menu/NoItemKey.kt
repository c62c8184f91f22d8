/*
 * Stateless singleton, so every use shares one instance and compares equal.
 */
package sa.zalmetra.menu

/** Default per-item lambda for lazy lists: gives null for every item. */
private data object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
