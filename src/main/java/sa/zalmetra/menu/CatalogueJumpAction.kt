/*
 * Binds a jump callback to a fixed index, so invoking it calls jump(index).
 */
package sa.zalmetra.menu

class CatalogueJumpAction(
    private val jump: (Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        jump(index)
    }
}
