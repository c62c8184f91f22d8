/*
 * Renders one lazy-list row by resolving the entry at the slot index, its JSON object by id and
 * its active state, then drawing ConceptCategory with vertical set to true.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.json.JSONObject

class VerticalNavigationItemContent(
    private val items: List<IndexedValue<Triple<String, String, *>>>,
    private val byId: Map<String, JSONObject?>,
    private val jump: (Int) -> Unit,
    private val activeCategory: State<Int>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, title) = items[index].value
        // This is the entry's stored position, not the slot index; both the active check and the
        // jump use it.
        val position = items[index].index
        val obj = byId[id]
        val isActive = activeCategory.value == position
        // Remembered so recomposition reuses one callback until jump or position changes.
        val onClick = remember(jump, position) { { jump(position) } }
        ConceptCategory(
            id = id,
            name = title,
            category = obj,
            selected = isActive,
            vertical = true,
            click = onClick,
        )
    }
}
