/*
 * Lays out a fixed-height band of concept menu product cards where one product leads and the rest
 * fill a two-column grid beside it. The height-taking entry point splits the visible list into the
 * first product and the remainder, then picks a branch from the remainder's size and the current
 * MenuDesign. Kotlin overload resolution sends each inner call to the single-card or grid
 * overload, depending on whether its first argument is a JSONObject or a list. Both leaf overloads
 * read each product's "id" to key the card and look up its quantity. They pass the ordering flags
 * and the open and add callbacks to ConceptProductCard unchanged.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign

// Editorial lead layout for a concept menu: the first product is featured, the rest are
// shown as a grid of two per row beside it. The side of the featured card depends on the design.
@Composable
private fun ConceptEditorialLead(
    client: MenuClient,
    visibleProducts: List<JSONObject>,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    height: Dp
) {
    // Read from the composition local, so the layout follows whichever MenuDesign an enclosing
    // provider sets.
    val design = LocalMenuDesign.current
    // visibleProducts must be non-empty, because first() throws on an empty list.
    val featured = visibleProducts.first()
    val secondaryProducts = visibleProducts.drop(1)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With a single product there is no grid, so the featured card takes the whole width
        // instead of a weighted share.
        if (secondaryProducts.isEmpty()) {
            ConceptEditorialLead(
                featured,
                client,
                quantities,
                allowOrdering,
                canAdd,
                onOpen,
                onAdd,
                Modifier.fillMaxWidth()
            )
        } else if (design == MenuDesign.SIGNATURE) {
            // Weights split the width that remains after the 12dp gap: SIGNATURE puts the featured
            // card first at 42% and the grid at 58%. Every other design puts the grid first at 64%
            // and the featured card at 36%.
            ConceptEditorialLead(
                featured,
                client,
                quantities,
                allowOrdering,
                canAdd,
                onOpen,
                onAdd,
                Modifier.weight(0.42f)
            )
            ConceptEditorialLead(
                secondaryProducts,
                client,
                quantities,
                allowOrdering,
                canAdd,
                onOpen,
                onAdd,
                Modifier.weight(0.58f)
            )
        } else {
            ConceptEditorialLead(
                secondaryProducts,
                client,
                quantities,
                allowOrdering,
                canAdd,
                onOpen,
                onAdd,
                Modifier.weight(0.64f)
            )
            ConceptEditorialLead(
                featured,
                client,
                quantities,
                allowOrdering,
                canAdd,
                onOpen,
                onAdd,
                Modifier.weight(0.36f)
            )
        }
    }
}

// Featured card of the editorial lead, keyed by product id.
@Composable
private fun ConceptEditorialLead(
    product: JSONObject,
    client: MenuClient,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    modifier: Modifier
) {
    // Keying by id ties the card's composition state to the product rather than to its position,
    // so the state follows the product when the list changes. getString throws if "id" is absent.
    key(product.getString("id")) {
        val id = product.getString("id")
        ConceptProductCard(
            client = client,
            product = product,
            quantity = quantities[id] ?: 0,
            allowOrdering = allowOrdering,
            canAdd = canAdd,
            onOpen = onOpen,
            onAdd = onAdd,
            modifier = modifier.fillMaxHeight(),
            primary = true,
            directImage = true
        )
    }
}

// Secondary products of the editorial lead, two per row; a lone product is padded with a spacer.
@Composable
private fun ConceptEditorialLead(
    products: List<JSONObject>,
    client: MenuClient,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each chunk becomes a row of equal weight, so rows share the height evenly. For example,
        // five products leave four secondary ones, which form two rows that each get half the
        // height minus the 12dp gap.
        products.chunked(2).forEach { rowProducts ->
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                rowProducts.forEach { product ->
                    key(product.getString("id")) {
                        val id = product.getString("id")
                        ConceptProductCard(
                            client = client,
                            product = product,
                            quantity = quantities[id] ?: 0,
                            allowOrdering = allowOrdering,
                            canAdd = canAdd,
                            onOpen = onOpen,
                            onAdd = onAdd,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            directImage = true
                        )
                    }
                }
                // An odd count leaves a last chunk of one. The spacer takes the second half-width
                // slot, so the lone card keeps the same width as the cards in the rows above.
                if (rowProducts.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
