/*
 * Renders one category chip and scrolls the product grid to that category when tapped. Each entry
 * pairs the category's original index with an id and label. The original index selects the grid
 * offset and is compared with the shared active state to pick the highlighted style. Colours,
 * border and height depend on the custom style, night mode and tablet flags.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CategoryItem(
    private val items: List<IndexedValue<Triple<String, String, String>>>,
    private val byId: Map<String, JSONObject?>,
    private val custom: Boolean,
    private val night: Boolean,
    private val tablet: Boolean,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val offsets: List<Int>,
    private val activeCategory: State<Int>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index is the position in items, while categoryIndex is the original position used for
        // offsets and the active check, and the two can differ.
        val (categoryIndex, triple) = items[index]
        val id = triple.first
        val category = byId[id]
        // byId[id] is null when the id has no entry, and categoryAccent gets the theme primary
        // alongside it.
        val accent = categoryAccent(category, MaterialTheme.colorScheme.primary)
        val active = activeCategory.value == categoryIndex
        val chipShape = RoundedCornerShape(if (custom) 24.dp else 18.dp)
        val containerColor = when {
            !active -> if (custom) {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            } else {
                // Inactive default chip: the surface colour moved 9% of the way toward the accent,
                // a faint tint.
                lerp(MaterialTheme.colorScheme.surface, accent, 0.09f)
            }
            else -> if (custom && night) accent.copy(alpha = 0.14f) else accent
        }
        val contentColor = when {
            active && !(custom && night) -> Color.White
            active -> accent
            else -> MaterialTheme.colorScheme.onSurface
        }
        val border = if (custom) {
            BorderStroke(
                width = 1.dp,
                color = if (active) accent else MaterialTheme.colorScheme.outlineVariant
            )
        } else {
            null
        }
        val minHeight = if (tablet || !custom) 48.dp else 44.dp
        // Scrolls the product grid to the first product of this category.
        val scrollToCategory = remember(coroutineScope, grid, offsets, categoryIndex) {
            {
                // offsets must hold an entry for every categoryIndex; the lookup runs inside the
                // coroutine at tap time.
                coroutineScope.launch { grid.animateScrollToItem(offsets[categoryIndex]) }
                // Returning Unit gives the lambda the type () -> Unit that onClick expects,
                // instead of returning the launched Job.
                Unit
            }
        }

        Surface(
            onClick = scrollToCategory,
            modifier = Modifier.heightIn(min = minHeight).testTag("menu-category-$id"),
            enabled = true,
            shape = chipShape,
            color = containerColor,
            contentColor = contentColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = border,
            interactionSource = null,
            content = {
                Text(
                    text = triple.second,
                    modifier = Modifier.padding(horizontal = if (custom) 18.dp else 14.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        )
    }
}
