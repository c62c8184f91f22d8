/*
 * Shows a menu as a scrolling product grid split into category groups, with an optional category
 * bar that jumps to a group and highlights the group in view. The size of the space decides three
 * things: whether the Sage design gets a side rail, whether the Signature and Cobalt designs
 * switch to five columns with a featured row, and how tall each kind of product image is. Header
 * positions are worked out apart from the grid, so that calculation and the grid content must emit
 * items in the same order and count. Card taps and add actions go back to the caller through open
 * and add.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign

// Lays out the category navigation and the product catalogue of the concept menu,
// sized from the space available to it.
@Composable
fun ConceptMenuCatalog(
    client: MenuClient,
    categories: List<JSONObject>,
    groups: List<Triple<String, String, List<JSONObject>>>,
    showCategories: Boolean,
    grid: LazyGridState,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    open: (JSONObject) -> Unit,
    add: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
    compactHeaders: Boolean = false
) {
    val design = LocalMenuDesign.current
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Maps categories by their "id". org.json's getString throws when a category has no id, and a
    // later duplicate id replaces an earlier one.
    val categoriesById = remember(categories) { categories.associateBy { it.getString("id") } }
    BoxWithConstraints(modifier.testTag("concept-menu-${design.code}")) {
        // The side rail is used only when categories are shown, the design is Sage, and the space
        // is at least 1000dp wide and wider than tall.
        val wideSage = showCategories && design == MenuDesign.SAGE &&
            maxWidth >= 1_000.dp && maxWidth > maxHeight
        // The 140 is the 136dp rail plus the 4dp row spacing, leaving the grid's width. For
        // Signature and Cobalt, wideSage is always false, so this is the full width.
        val imageWidth = maxWidth.value - if (wideSage) 140f else 0f
        val wideGroupedDesign =
            (design == MenuDesign.SIGNATURE || design == MenuDesign.COBALT) &&
                imageWidth >= 880f && maxWidth > maxHeight
        // Build group-header indexes from the same data used by the grid.
        val groupStarts = remember(groups.map { it.first to it.third.size }, wideGroupedDesign) {
            // The result is recomputed only when group codes, group sizes or the layout mode
            // change. Each group counts one header plus its items. In the wide layout, a non-empty
            // group adds one featured row plus every product after the fifth. Group sizes 7 and 3
            // give starts 0 and 4 when wide (header, featured row, two tiles), and 0 and 8
            // otherwise.
            var start = 0
            groups.map { (_, _, products) ->
                val header = start
                start += (if (wideGroupedDesign && products.isNotEmpty())
                    (products.size - 5).coerceAtLeast(0) + 1 else products.size) + 1
                header
            }
        }
        val activeGroup by remember(grid, groupStarts) {
            derivedStateOf {
                // Picks the last group whose header is at or before the first visible item. With
                // first visible item 5 and starts 0 and 4, the result is 1. With no groups,
                // indexOfLast gives -1, which is raised to 0. Through derivedStateOf, readers
                // recompose only when this index changes, not on every scroll frame.
                groupStarts.indexOfLast { it <= grid.firstVisibleItemIndex }.coerceAtLeast(0)
            }
        }
        // Jumps to the group's header without animation. The index must fall within groups, which
        // holds because navigation passes only forEachIndexed indexes. The trailing Unit makes the
        // lambda return Unit instead of the launched Job.
        val selectCategory = remember(scope, grid, groupStarts) {
            { index: Int -> scope.launch { grid.scrollToItem(groupStarts[index]) }; Unit }
        }
        val portrait = maxWidth <= maxHeight
        val factor = if (portrait) 3f else 2f
        // Takes off 190 for the horizontal bar, or 90 otherwise, then divides by 3 in portrait and
        // by 2 in landscape. At 800dp tall in landscape with the bar, (800-190)/2 gives 305dp. At
        // 500dp tall, the result of 155 is raised to 210.
        val productImageHeight = (((maxHeight.value - if (showCategories && !wideSage) 190f else 90f) / factor)
            .coerceIn(210f, 350f)).dp
        val headerImageHeight = (maxHeight.value * 0.36f).coerceIn(290f, 440f).dp
        // The header height only feeds this value. At 800dp tall, 288 is raised to 290, then
        // (800-180-290)/2 gives 165, which is raised to 210.
        val photoSectionImageHeight = ((maxHeight.value - 180f - headerImageHeight.value) / 2f)
            .coerceIn(210f, 330f).dp
        // Height for the featured-row cards. At 800dp tall with the bar, 658 is capped at 600.
        val tileHeight = (maxHeight.value - if (showCategories && !wideSage) 142f else 78f).coerceIn(340f, 600f).dp

        @Composable
        fun navigation(vertical: Boolean, modifier: Modifier = Modifier) {
            @Composable
            fun entry(index: Int, code: String, count: Int) {
                val group = categoriesById[code]
                val active = index == activeGroup
                // When the category is missing, the code itself is passed as the name source. The
                // language comes from Locale.current.
                val label = localizedCategoryName(
                    group?.optJSONObject("name")?.toString() ?: code,
                    code, Locale.current.language
                )
                // Vertical entries fill the rail's width. Each entry is marked as a heading, with
                // its label as the state description.
                Box(Modifier.then(if (vertical) Modifier.fillMaxWidth() else Modifier)
                        .clickable { selectCategory(index) }
                        .background(
                            if (active) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.secondaryContainer,
                            RoundedCornerShape(14.dp)
                        )
                        .semantics { heading(); stateDescription = label }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = if (vertical) Alignment.CenterStart else Alignment.Center
                ) {
                    // The rail shows one line with the product count. The horizontal bar shows up
                    // to two centred lines with no count.
                    Text(
                        if (vertical) "$label ($count)" else label,
                        color = if (active) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onSecondaryContainer,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = if (vertical) 1 else 2,
                        textAlign = if (vertical) TextAlign.Start else TextAlign.Center
                    )
                }
            }
            // Each bar keeps its own scroll state, so a long category list scrolls apart from the
            // grid.
            if (vertical) Column(
                modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                groups.forEachIndexed { index, (code, _, products) -> entry(index, code, products.size) }
            } else Row(
                modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                groups.forEachIndexed { index, (code, _, products) -> entry(index, code, products.size) }
            }
        }

        @Composable
        fun catalogue(modifier: Modifier) {
            @Composable
            fun card(product: JSONObject, imageHeight: Dp, cardModifier: Modifier = Modifier) {
                // Quantity is 0 when the product's id is absent from quantities. getString throws
                // when the product has no id.
                MenuProductCardVariant(client, product, design, allowOrdering, canAdd,
                    quantities[product.getString("id")] ?: 0, imageHeight,
                    cardModifier, open = { open(product) }) {
                    add(product)
                }
            }
            // Five columns in the wide grouped layout, two otherwise. Padding and spacing are 8/7
            // when compactHeaders is set, 14/12 for Sage, and 12/10 for other designs.
            LazyVerticalGrid(
                state = grid,
                columns = GridCells.Fixed(if (wideGroupedDesign) 5 else 2),
                contentPadding = PaddingValues(if (compactHeaders) 8.dp else if (design == MenuDesign.SAGE) 14.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (compactHeaders) 7.dp else if (design == MenuDesign.SAGE) 12.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compactHeaders) 7.dp else if (design == MenuDesign.SAGE) 12.dp else 10.dp),
                modifier = modifier.semantics { contentDescription = "Menu product results" }
            ) {
                groups.forEach { (code, fallbackName, products) ->
                    val group = categoriesById[code]
                    // Without a matching category, the title falls back to the group's own name,
                    // whereas the navigation falls back to the code.
                    val titleSource = group?.optJSONObject("name")?.toString() ?: fallbackName
                    // The language is taken from the first configured locale.
                    val title = localizedCategoryName(titleSource, code, configuration.locales[0].language)
                    // Keys must be unique across the grid, because LazyVerticalGrid rejects
                    // duplicate keys. Group codes must therefore differ from one another, and
                    // product ids must differ within a group.
                    item(span = { GridItemSpan(maxLineSpan) }, key = "header-$code") {
                        Text(title, fontWeight = FontWeight.Bold,
                            style = if (design == MenuDesign.SAGE) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall,
                            fontFamily = if (design == MenuDesign.SAGE) FontFamily.Serif else FontFamily.Default,
                            fontStyle = if (design == MenuDesign.SAGE) FontStyle.Italic else FontStyle.Normal,
                            color = if (design == MenuDesign.SAGE) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface,
                            textAlign = if (design == MenuDesign.SAGE) TextAlign.Center else TextAlign.Start,
                            modifier = Modifier.fillMaxWidth().semantics {
                                this.heading()
                                contentDescription = "Category, $title, heading"
                            })
                    }
                    // The items emitted here must match groupStarts: a header, then one featured
                    // row, then the products after the fifth.
                    if (wideGroupedDesign && products.isNotEmpty()) {
                        // The first five products share one full-width row; the rest follow as tiles.
                        item(span = { GridItemSpan(maxLineSpan) }, key = "featured-$code") {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Modifier.weight(1f) splits the row evenly, so a group with fewer
                                // than five products shows fewer, wider cards.
                                products.take(5).forEach { product ->
                                    card(product, tileHeight, Modifier.weight(1f))
                                }
                            }
                        }
                        // With five or fewer products, drop(5) is empty, and the group is just a
                        // header and a featured row.
                        items(products.drop(5), key = { "item-$code-${it.getString("id")}" },
                              span = { GridItemSpan(1) }) { product ->
                            card(product, photoSectionImageHeight)
                        }
                    } else {
                        // An empty group emits only its header, which groupStarts counts as a
                        // single item.
                        items(products, key = { "item-$code-${it.getString("id")}" },
                              span = { GridItemSpan(1) }) { product ->
                            card(product, productImageHeight)
                        }
                    }
                }
            }
        }

        // The wide Sage layout puts the rail beside the grid. Otherwise the optional bar sits
        // above a grid that takes the remaining height.
        if (wideSage) Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            navigation(true, Modifier.width(136.dp).fillMaxHeight())
            catalogue(Modifier.weight(1f).fillMaxHeight())
        } else Column(Modifier.fillMaxSize()) {
            if (showCategories) navigation(false)
            catalogue(Modifier.weight(1f).fillMaxWidth())
        }
    }
}
