/*
 * Renders one catalogue grid cell as a product card, with its height, hero status and styling
 * flags chosen from the design and orientation.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import sa.zalmetra.shared.MenuDesign


@Composable
fun LazyGridItemScope.CatalogueItem(
    index: Int,
    items: List<IndexedValue<JSONObject>>,
    portrait: Boolean,
    design: MenuDesign,
    quantities: Map<String, Int>,
    galleryHeight: Float,
    portraitHeroHeight: Float,
    portraitSignatureHeight: Float,
    client: MenuClient,
    allowOrdering: Boolean,
    canAdd: Boolean,
    open: (JSONObject) -> Unit,
    add: (JSONObject) -> Unit
) {
    // i is the position stored inside the IndexedValue, not the grid index, so the hero is chosen
    // by that stored position.
    val (i, item) = items[index]
    // In portrait, the first Signature or Cobalt item is shown as a hero card.
    val hero = portrait && i == 0 && (design == MenuDesign.SIGNATURE || design == MenuDesign.COBALT)
    // Example: a portrait COBALT cell with i = 0 is a hero and keeps a plain Modifier.
    ConceptProductCard(
        client = client,
        product = item,
        quantity = quantities[item.getString("id")] ?: 0,
        allowOrdering = allowOrdering,
        canAdd = canAdd,
        open = open,
        add = add,
        modifier = when {
            // SAGE is checked first, so SAGE cells always get the gallery height in either
            // orientation.
            design == MenuDesign.SAGE -> Modifier.height(galleryHeight.dp)
            // In portrait SIGNATURE, the hero uses portraitHeroHeight and every other cell uses
            // portraitSignatureHeight. Landscape SIGNATURE and all remaining designs get a plain
            // Modifier.
            design == MenuDesign.SIGNATURE && portrait -> Modifier.height(
                if (hero) portraitHeroHeight.dp else portraitSignatureHeight.dp
            )
            else -> Modifier
        },
        hero = hero
    )
}
