/*
 * Draws one lazy-list row with ConceptCategory and vertical set to false, passing the entry's id,
 * title, looked-up JSON object, active flag and a jump callback.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.json.JSONObject

class HorizontalNavigationItemContent(
    private val items: List<IndexedValue<Triple<String, String, *>>>,
    private val byId: Map<String, JSONObject?>,
    private val jump: (Int) -> Unit,
    private val activeCategory: State<Int>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Only the first two Triple components are read; the third is ignored.
        val (id, title) = items[index].value
        val position = items[index].index
        // A missing id gives null, just like an id stored with null.
        val obj = byId[id]
        // The active flag compares against the stored position, so it is true for exactly one row
        // when positions are unique.
        val isActive = activeCategory.value == position
        val onClick = remember(jump, position) { { jump(position) } }
        ConceptCategory(
            id = id,
            name = title,
            category = obj,
            selected = isActive,
            vertical = false,
            click = onClick,
        )
    }
}
