/*
 * A content-type function that ignores its item and always returns null.
 */
package sa.zalmetra.menu

object NavigationNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
