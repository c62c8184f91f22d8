/*
 * Binds a jump callback to a fixed index; invoking it returns whatever jump(index) returns.
 */
package sa.zalmetra.menu

class NavigationJumpAction(
    private val jump: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = jump(index)
}
