/*
 * Moves to the next page every six seconds and wraps back to the first page after the last one.
 * With one page or none, it returns at once.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

private suspend fun cyclePages(pages: Int, page: MutableIntState) {
    while (pages > 1) { delay(6_000); page.intValue = (page.intValue + 1) % pages }
}
