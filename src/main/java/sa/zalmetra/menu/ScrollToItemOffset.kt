/*
 * Animates the grid to the item position held in offsets at index; an index outside offsets
 * throws.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.lazy.grid.LazyGridState

suspend fun scrollToItemOffset(grid: LazyGridState, offsets: List<Int>, index: Int) {
    grid.animateScrollToItem(offsets[index])
}
