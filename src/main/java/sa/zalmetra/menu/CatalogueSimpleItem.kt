/*
 * Renders the grid cell at index as a product card, passing the ordering flags and callbacks
 * through unchanged.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
fun LazyGridItemScope.CatalogueSimpleItem(
    index: Int,
    items: List<JSONObject>,
    client: MenuClient,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    open: (JSONObject) -> Unit,
    add: (JSONObject) -> Unit
) {
    val item = items[index]
    // Quantity is looked up by the item's "id" string: an id with no entry shows 0, and a missing
    // "id" makes getString throw.
    ConceptProductCard(
        client,
        item,
        quantities[item.getString("id")] ?: 0,
        allowOrdering,
        canAdd,
        open,
        add
    )
}
