/*
 * Provides drawing and layout helpers for concept menu designs: a Modifier that paints faint
 * ornaments behind content, and a grid column count. The Modifier builds its paths once per cache
 * pass and reuses them on every draw, and both functions branch on the design's isConcept and
 * isTerra checks.
 */
package sa.zalmetra.menu

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.math.BigDecimal
import kotlin.math.ceil
import kotlinx.coroutines.launch
import org.json.JSONObject
import sa.zalmetra.shared.CategoryIcons
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.tr

// Draws decorative paper ornaments behind concept menu designs: circles for COBALT,
// otherwise a spine with leaves (plus an arc for terra designs).
fun Modifier.menuPaper(design: MenuDesign, ink: Color): Modifier {
    // Non-concept designs get the receiver back unchanged, so no draw layer is added.
    if (!design.isConcept()) return this
    // Paths depend on size.height, so they are rebuilt whenever the cache is invalidated by a size
    // change.
    return drawWithCache {
        val px = 12.dp.toPx()
        val bottom = size.height - 8.dp.toPx()
        val spine = Path().apply {
            moveTo(8.dp.toPx(), bottom)
            quadraticTo(px * 2, bottom - px * 2, px * 4, bottom - px * 4)
        }
        // With px at 12, the first leaf starts at (7.2, bottom - 6) and the fifth at (38.4, bottom
        // - 37.2), so the leaves step diagonally along the spine.
        val leaves = List(5) { index ->
            val x = (0.6f + index * 0.65f) * px
            val y = bottom - (0.5f + index * 0.65f) * px
            Path().apply {
                moveTo(x, y)
                // The two curves go out and back to (x, y), which closes a teardrop that can be
                // filled and stroked.
                quadraticTo(x - px * 0.9f, y - px * 0.8f, x - px * 0.2f, y - px * 1.5f)
                quadraticTo(x + px * 0.6f, y - px * 0.4f, x, y)
            }
        }
        onDrawBehind {
            when {
                design == MenuDesign.COBALT -> {
                    // Both circle centers lie below size.height, so only their upper parts fall
                    // inside the bounds.
                    drawCircle(
                        ink.copy(alpha = 0.065f),
                        radius = px * 2.8f,
                        center = Offset(px * 0.6f, size.height + px * 0.5f),
                    )
                    drawCircle(
                        ink.copy(alpha = 0.045f),
                        radius = px * 2.1f,
                        center = Offset(px * 2.5f, size.height + px),
                    )
                }
                else -> {
                    if (design.isTerra()) {
                        // The box's top is 2.5 px above the bottom, so the circle is centered on
                        // the bottom edge and this top half rises above it.
                        drawArc(
                            ink.copy(alpha = 0.07f),
                            startAngle = 180f,
                            sweepAngle = 180f,
                            useCenter = false,
                            topLeft = Offset(px * 0.5f, size.height - px * 2.5f),
                            size = Size(px * 5f, px * 5f),
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                    drawPath(spine, ink.copy(alpha = 0.14f), style = Stroke(1.dp.toPx()))
                    leaves.forEach { leaf ->
                        drawPath(leaf, ink.copy(alpha = if (design == MenuDesign.SAGE) 0.11f else 0.075f))
                        drawPath(leaf, ink.copy(alpha = 0.12f), style = Stroke(0.7f.dp.toPx()))
                    }
                }
            }
        }
    }
}

// Number of grid columns for a concept menu; terra designs use one or two columns,
// others derive a card width from the portrait height and fit 2 to 4 columns.
fun conceptColumns(design: MenuDesign, width: Float, portrait: Float): Int {
    if (design.isTerra()) return if (width >= 880f) 2 else 1
    val gap = 12f
    val margins = 10f * 2
    // For portrait 600, the card width is (600 - 44) / 2 = 278. For width 1000, this gives 980 /
    // 290 ≈ 3.38, which rounds up to 4 columns.
    val cardWidth = ((portrait - 44f) / 2).coerceIn(240f, 380f)
    return ceil((width - margins) / (cardWidth + gap))
        .toInt()
        .coerceIn(2, 4)
}

/*
 * Shows a menu as a scrolling product grid split into category groups, with an optional category
 * bar that jumps to a group and highlights the group in view. The size of the space decides three
 * things: whether the Sage design gets a side rail, whether the Signature and Cobalt designs
 * switch to five columns with a featured row, and how tall each kind of product image is. Header
 * positions are worked out apart from the grid, so that calculation and the grid content must emit
 * items in the same order and count. Card taps and add actions go back to the caller through open
 * and add.
 */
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
        val gridWidth = maxWidth.value - if (wideSage) 140f else 0f
        val wideGroupedDesign =
            (design == MenuDesign.SIGNATURE || design == MenuDesign.COBALT) &&
                gridWidth >= 880f && maxWidth > maxHeight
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
        val featuredCardHeight = (maxHeight.value - if (showCategories && !wideSage) 142f else 78f).coerceIn(340f, 600f).dp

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
            fun card(product: JSONObject, cardHeight: Dp, cardModifier: Modifier = Modifier) {
                // Quantity is 0 when the product's id is absent from quantities. getString throws
                // when the product has no id.
                MenuProductCardVariant(client, product, design, allowOrdering, canAdd,
                    quantities[product.getString("id")] ?: 0, cardHeight,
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
                                heading()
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
                                    card(product, featuredCardHeight, Modifier.weight(1f))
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

/*
 * Builds two pieces of a menu screen: a category strip and a product grid, both fed from the same
 * list of triples whose first value serves as the item key. conceptNavigation lays the strip out
 * as a vertical column or a horizontal row and hands each entry, with the selection State and
 * callback, to VerticalNavigationItemContent (vertical) or HorizontalNavigationItemContent (horizontal).
 * conceptCatalogue shows a centred message when the list is empty, or otherwise a fixed-column
 * grid filled by addCatalogueItems.
 */
@Composable
private fun conceptNavigation(
    list: List<Triple<String, String, List<JSONObject>>>,
    map: Map<String, JSONObject>,
    state: State<Int>,
    onSelect: (Int) -> Unit,
    vertical: Boolean,
    modifier: Modifier = Modifier
) {
    if (vertical) {
        // The item lambda is remembered against its inputs so the lazy list gets the same content
        // instance across recompositions. The State holder is passed rather than its value, so a
        // change of selection does not rebuild this lambda.
        val content: LazyListScope.() -> Unit = remember<LazyListScope.() -> Unit>(list, map, state, onSelect) {
            {
                // Pairs each entry with its position, so every item receives the whole indexed
                // list plus its own index.
                val indexed = list.withIndex().toList()
                // The key is each entry's first value, so these must be unique within the list,
                // because lazy lists reject duplicate keys. A null contentType puts every item in
                // one reuse pool.
                items(
                    count = indexed.size,
                    key = { indexed[it].value.first },
                    contentType = { null }
                ) { index ->
                    VerticalNavigationItemContent(indexed, map, onSelect, state)(this, index)
                }
            }
        }
        LazyColumn(
            modifier = modifier.testTag("menu-category-strip"),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    } else {
        // This is the same remembered item lambda as the vertical branch; only the container and
        // its padding differ.
        val content: LazyListScope.() -> Unit = remember<LazyListScope.() -> Unit>(list, map, state, onSelect) {
            {
                val indexed = list.withIndex().toList()
                items(
                    count = indexed.size,
                    key = { indexed[it].value.first },
                    contentType = { null }
                ) { index ->
                    HorizontalNavigationItemContent(indexed, map, onSelect, state)(this, index)
                }
            }
        }
        LazyRow(
            modifier = modifier.fillMaxWidth().testTag("menu-category-strip"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

@Composable
private fun conceptCatalogue(
    list: List<Triple<String, String, List<JSONObject>>>,
    twoColumns: Boolean,
    design: MenuDesign,
    width: Float,
    configuration: Configuration,
    gridState: LazyGridState,
    map: Map<String, JSONObject>,
    client: MenuClient,
    filledBanners: Boolean,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    leadHeight: Float,
    widenFirst: Boolean,
    galleryHeight: Float,
    portraitHeroHeight: Float,
    portraitSignatureHeight: Float,
    modifier: Modifier
) {
    // An empty list never reaches the grid, and a translated no-results message is shown in its
    // place.
    if (list.isEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(tr("لا توجد أصناف مطابقة"))
        }
    } else {
        // twoColumns forces exactly two columns. Otherwise conceptColumns picks the count from the
        // design, the available width and the device's smallest screen width in dp.
        val cells = GridCells.Fixed(
            if (twoColumns) 2 else conceptColumns(design, width, configuration.smallestScreenWidthDp.toFloat())
        )
        // Width and configuration are left out of these keys because they only affect the column
        // count, which is computed outside the lambda.
        val content: LazyGridScope.() -> Unit = remember<LazyGridScope.() -> Unit>(
            list, map, client, filledBanners, twoColumns, quantities, allowOrdering, canAdd,
            onOpen, onAdd, leadHeight, widenFirst, design, galleryHeight, portraitHeroHeight, portraitSignatureHeight
        ) {
            {
                addCatalogueItems(
                    list, map, twoColumns, client, filledBanners, quantities, allowOrdering, canAdd,
                    onOpen, onAdd, leadHeight.dp, widenFirst, design, galleryHeight, portraitHeroHeight, portraitSignatureHeight
                )
            }
        }
        // Scroll position lives in the caller's gridState, so it survives when the remembered
        // content is rebuilt.
        LazyVerticalGrid(
            columns = cells,
            modifier = modifier.testTag("menu-grid"),
            state = gridState,
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/*
 * Fills a lazy grid with the menu catalogue: for each category it adds one full-width header, then
 * that category's products. The header is a banner when the category's JSON detail has a non-blank
 * background, otherwise a row with an icon, the title and a divider. Products either go into a
 * full-width lead block holding the first five plus ordinary entries for the rest, or into a plain
 * card grid whose first card may take a whole row. Quantities, flags and callbacks are passed
 * through unchanged to each composable.
 */
/**
 * Every key added here shares one grid, so category ids and product "id" values must be unique
 * across all categories.
 */
private fun LazyGridScope.addCatalogueItems(
    categories: List<Triple<String, String, List<JSONObject>>>,
    catsById: Map<String, JSONObject>,
    groupWithHero: Boolean,
    client: MenuClient,
    filledBanners: Boolean,
    quantities: Map<String, Int>,
    allowOrdering: Boolean,
    canAdd: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    leadHeight: Dp,
    widenFirst: Boolean,
    design: MenuDesign,
    galleryHeight: Float,
    portraitHeroHeight: Float,
    portraitSignatureHeight: Float,
) {
    categories.forEach { (catId, catName, catItems) ->
        val catDetail = catsById[catId]
        // A category missing from catsById, or with no background, gives "" here, so it gets the
        // plain header row.
        val hasBanner = (catDetail?.optString("background") ?: "").isNotBlank()

        item(key = "category-$catId", span = { GridItemSpan(maxLineSpan) }) {
            if (hasBanner) {
                MenuCategoryBanner(client, catDetail, catId, catName, filledBanners)
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When CategoryIcons.find gives no image, the generic outlined category icon
                    // is shown instead.
                    Icon(
                        CategoryIcons.find(catDetail?.optString("icon") ?: "").image
                            ?: Icons.Outlined.Category,
                        null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(catName, color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // Weight 1f lets the divider take whatever width the icon and title leave.
                    HorizontalDivider(
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .55f),
                    )
                }
            }
        }

        // An empty category falls through to the plain grid, which adds nothing after the header.
        if (groupWithHero && catItems.isNotEmpty()) {
            // With 12 products, the lead gets 5 and rest gets 7; with 3 products, the lead gets
            // all 3 and rest is empty.
            val lead = catItems.take(5)
            val rest = catItems.drop(5)
            item(key = "lead-$catId", span = { GridItemSpan(maxLineSpan) }) {
                ConceptEditorialLead(client, lead, quantities, allowOrdering, canAdd, onOpen, onAdd, leadHeight)
            }
            // The index passed on is the position within rest, not within the whole category.
            items(rest, key = { it.getString("id") },
                contentType = { null }) { p ->
                CatalogueSimpleItem(rest.indexOf(p), rest, client, quantities, allowOrdering, canAdd, onOpen, onAdd)
            }
        } else {
            // No leading 5 here, so the base catalogue grid applies.
            val indexedItems = catItems.withIndex().toList()
            // The full-row span is chosen only for position 0 with widenFirst set under SIGNATURE
            // or COBALT. isInLead repeats that same test, so the card's layout matches the span it
            // was given.
            items(indexedItems, key = { it.value.getString("id") },
                span = { (pos, _) -> GridItemSpan(if (widenFirst && pos == 0 && (design == MenuDesign.SIGNATURE || design == MenuDesign.COBALT)) maxLineSpan else 1) },
                contentType = { null }) { (pos, p) ->
                val isInLead = widenFirst && pos == 0 && (design == MenuDesign.SIGNATURE || design == MenuDesign.COBALT)
                CatalogueItem(pos, indexedItems, isInLead, design, quantities, galleryHeight, portraitHeroHeight, portraitSignatureHeight, client, allowOrdering, canAdd, onOpen, onAdd)
            }
        }
    }
}

/*
 * Renders a clickable category tile whose colors follow the selection state and whose layout
 * follows the vertical flag, reading an icon name from the optional JSON and falling back to a
 * generic outlined icon when the CategoryIcons lookup yields no image.
 */
// Draws one selectable category tile with its icon and title, laid out in a column or a row.
@Composable
fun ConceptCategory(
    id: String,
    name: String,
    category: JSONObject?,
    selected: Boolean,
    vertical: Boolean,
    click: () -> Unit
) { val colors = MaterialTheme.colorScheme
 val shape = RoundedCornerShape(if (vertical) 18.dp else 24.dp)
 val bg = if (selected) colors.primary else colors.surfaceVariant.copy(alpha = 0.72f)
 // The content color comes from the same selected test as the background, so each tile pairs a
 // theme color with its matching on-color.
 val fg = if (selected) colors.onPrimary else colors.onSurface
 // Vertical tiles stretch to full width, while horizontal ones size to their content; the tag for
 // id "drinks" becomes "menu-category-drinks".
 Surface( shape = shape, color = bg, contentColor = fg, modifier = Modifier.then(if (vertical) Modifier.fillMaxWidth() else Modifier).heightIn(min = 48.dp).testTag("menu-category-$id"), onClick = click )
 { val vector = CategoryIcons.find(category?.optString("icon").orEmpty()).image
   if (vertical) Column( modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp) )
   {
   Icon( imageVector = vector ?: Icons.Outlined.Category, contentDescription = null, modifier = Modifier.size(24.dp) )
   // Vertical titles may wrap to two lines before an ellipsis.
   Text( name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis )
   } else Row( modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp) )
   { Icon( imageVector = vector ?: Icons.Outlined.Category, contentDescription = null, modifier = Modifier.size(20.dp) )
    // Horizontal titles stay on one line and use the default overflow.
    Text( name, style = MaterialTheme.typography.titleSmall, maxLines = 1 )
   } }
}

/*
 * Lays out a fixed-height band of concept menu product cards where one product leads and the rest
 * fill a two-column grid beside it. The height-taking entry point splits the visible list into the
 * first product and the remainder, then picks a branch from the remainder's size and the current
 * MenuDesign. Kotlin overload resolution sends each inner call to the single-card or grid
 * overload, depending on whether its first argument is a JSONObject or a list. Both leaf overloads
 * read each product's "id" to key the card and look up its quantity. They pass the ordering flags
 * and the open and add callbacks to ConceptProductCard unchanged.
 */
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
            open = onOpen,
            add = onAdd,
            modifier = modifier.fillMaxHeight(),
            hero = true,
            fixed = true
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
                            open = onOpen,
                            add = onAdd,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            fixed = true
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

/*
 * Renders one menu product, held as a JSONObject, as a clickable card in either a horizontal row
 * layout or a vertical image-over-text layout. ConceptProductCard reads fields such as id, name,
 * serving, price and available straight from the JSON. It hands that same object back through the
 * open and add callbacks. It composes ProductBadgeContent for pill badges and, in the vertical
 * layout only, ConceptPriceTag plus the ordering controls. Styling comes from LocalMenuDesign,
 * LocalMenuColors and MaterialTheme, so the card must sit under providers that supply those
 * locals.
 */
/**
 * Tapping anywhere on the card calls open(product), and the add button calls add(product); no
 * state is kept here, so quantity and canAdd must come from the caller. getString("id") and
 * getString("name") throw JSONException when the key is absent, so every product passed in needs
 * both. The fixed flag selects smaller padding, a smaller thumbnail and an icon-only add button.
 * The hero flag reaches the image and, only with the signature design, the card shape.
 */
@Composable
fun ConceptProductCard(
    client: MenuClient,
    product: JSONObject,
    quantity: Int,
    allowOrdering: Boolean,
    canAdd: Boolean,
    open: (JSONObject) -> Unit,
    add: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
    hero: Boolean = false,
    horizontal: Boolean = false,
    fixed: Boolean = false
) {
    val design = LocalMenuDesign.current
    val colorScheme = MaterialTheme.colorScheme
    val id = product.getString("id")
    // Signature hero cards round the top edge by percent and the bottom edge by dp
    val shape = if (hero && design == MenuDesign.SIGNATURE) RoundedCornerShape(
        CornerSize(40), CornerSize(40), CornerSize(16.dp), CornerSize(16.dp)
    ) else RoundedCornerShape(16.dp)
    // The user's font scale is read once here and passed to compactTextStyle when building the
    // meta and price styles below.
    val scale = LocalDensity.current.fontScale
    // optString yields an empty string rather than null when the key is missing, so trim() is
    // always safe here.
    val description = product.optString("description").trim()

    // The test tag embeds the product id, for example "menu-product-42", so UI tests can find a
    // specific card. The border uses outlineVariant at 65% alpha.
    Card(
        onClick = { open(product) },
        modifier = modifier.testTag("menu-product-$id"),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = colorScheme.surfaceContainerLowest),
        elevation = CardDefaults.cardElevation(1.dp),
        border = BorderStroke(0.7.dp, colorScheme.outlineVariant.copy(alpha = 0.65f))
    ) {
        val metaStyle = compactTextStyle(11.sp, MaterialTheme.typography.labelSmall.copy(color = colorScheme.onSurfaceVariant), scale)
        val priceStyle = compactTextStyle(17.sp, MaterialTheme.typography.titleMedium.copy(color = colorScheme.primary), scale)
        // compact simply mirrors fixed. It is read only in the vertical layout, to choose the
        // icon-only add button and the 9sp secondary price text.
        val compact = fixed
        // The horizontal layout puts the image on the left and a text column that takes the
        // remaining width through weight(1f). It shows the price via formatPrice directly, so it
        // has no old price, unit suffix or ordering controls.
        if (horizontal) Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(if (fixed) 10.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With fixed the thumbnail shrinks from 82dp to 70dp, matching the padding drop from
            // 12dp to 10dp above.
            ConceptProductImage(client, product, Modifier.size(if (fixed) 70.dp else 82.dp), hero)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                ProductBadgeContent(product)
                Text(
                    product.getString("name"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // Blank or missing serving text falls back to inferredUnit(product).
                // ConceptPriceTag compares price_unit against the same value so the unit is not
                // shown twice.
                Text(
                    product.optString("serving").ifBlank { inferredUnit(product) },
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall.copy(color = colorScheme.onSurfaceVariant)
                )
                DietaryStatusChip(product)
                ProductNutritionRow(product)
                Text(
                    formatPrice(product),
                    fontWeight = FontWeight.Bold,
                    color = colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
        } else Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The image fills the card width at 16:9. Only its top corners are clipped to 16dp, so
            // it meets the text area below with square corners.
            ConceptProductImage(
                client = client,
                product = product,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(
                        if (horizontal) 0.82f else 16f / 9f
                    )
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                hero = hero
            )
            Column(
                modifier = Modifier.padding(
                    start = 11.dp,
                    end = 11.dp,
                    bottom = 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                ProductBadgeContent(product)
                // The name may take up to two lines in this layout, versus one in the horizontal
                // layout, before it is ellipsized.
                Text(
                    product.getString("name"),
                    minLines = 1,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                if (description.isNotBlank() && horizontal) Text(
                    description,
                    maxLines = 2,
                    style = metaStyle
                )
                Text(
                    product.optString("serving").ifBlank { inferredUnit(product) },
                    maxLines = 1,
                    style = metaStyle
                )
                DietaryStatusChip(product)
                ProductNutritionRow(product)
                // The weighted Spacer pushes the quantity count and add button to the right edge,
                // leaving the price tag on the left.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ConceptPriceTag(product, priceStyle, compact)
                    Spacer(
                        Modifier
                            .weight(
                                1f
                            )
                    )
                    // When ordering is off, neither the count nor the button is composed, so the
                    // card only opens details. The count appears only for quantity above zero, for
                    // example "×3".
                    if (allowOrdering) {
                        if (quantity > 0) Text(
                            "×$quantity",
                            maxLines = 1,
                            style = metaStyle
                        )
                        // The button is enabled only when the product's available flag is true and
                        // canAdd is true; a missing available key counts as true. The compact
                        // variant is icon only, with tight horizontal padding and a 40dp minimum
                        // height to keep a usable touch target.
                        if (compact) FilledTonalButton(
                            onClick = {
                                add(
                                    product
                                )
                            },
                            enabled = product.optBoolean("available", true) && canAdd,
                            contentPadding = PaddingValues(
                                horizontal = 10.dp,
                                vertical = 0.dp
                            ),
                            modifier = Modifier.heightIn(min = 40.dp),
                        ) {
                            Icon(
                                Icons.Filled.Add,
                                null,
                                modifier = Modifier.size(
                                    18.dp
                                )
                            )
                        } else FilledTonalButton(onClick = { add(product) }, enabled = product.optBoolean("available", true) && canAdd) {
                            // The full-size variant shows the "Add" label followed by a 15dp plus
                            // icon.
                            Text("Add"); Icon(
                                Icons.Filled.Add, null, modifier = Modifier.size(
                                    15.dp
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects up to two labels in a fixed order: badgeText as is, then allergenInfo prefixed with
 * "Allergens: ". A key contributes only when optStringOrNull returns non-null for it. Nothing is
 * composed when both are absent. The pills sit in a horizontally scrollable row so long allergen
 * text scrolls instead of wrapping or pushing the card wider.
 */
@Composable
private fun ProductBadgeContent(product: JSONObject) {
    val badges = buildList {
        product.optStringOrNull("badgeText")?.let(::add)
        product.optStringOrNull("allergenInfo")?.let { add("Allergens: $it") }
    }
    if (badges.isNotEmpty()) Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        badges.forEach { value ->
            Surface(
                color = LocalMenuColors.current.secondaryContainer,
                shape = RoundedCornerShape(100.dp)
            ) {
                Text(
                    value,
                    Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        color = LocalMenuColors.current.onSecondaryContainer
                    )
                )
            }
        }
    }
}

/**
 * Shows the formatted price, then an optional struck-through old price, then an optional "/unit"
 * suffix, all bottom-aligned in one row. compact only shrinks the two secondary texts from 10sp to
 * 9sp.
 */
@Composable
private fun ConceptPriceTag(
    product: JSONObject,
    priceStyle: TextStyle,
    compact: Boolean
) {
    // The old price appears only when it exceeds the current price, with price treated as 0.0 when
    // missing. For example, price 8 with oldPrice 10 shows the old price, while oldPrice 8 or 6
    // hides it. The value is formatted by money and wrapped through the "olda_price" string
    // resource.
    val old = product.optNumberOrNull("oldPrice")?.takeIf { it > product.optDouble("price", 0.0) }
        ?.let { string("olda_price", money(it)) }
    // The unit suffix is dropped when blank or when it matches inferredUnit ignoring case. For
    // example, "kg" against an inferred "KG" shows nothing, while "piece" against "kg" renders
    // "/piece".
    val unit = product.optStringOrNull("price_unit").orEmpty()
        .takeIf { it.isNotBlank() && !it.equals(inferredUnit(product), true) }?.let { "/$it" }

    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            formatPrice(product),
            style = priceStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (old != null) Text(
            old,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(
                color = LocalMenuColors.current.subtle,
                fontSize = if (compact) 9.sp else 10.sp,
                textDecoration = TextDecoration.LineThrough
            )
        )
        if (unit != null) Text(
            unit,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = LocalTextStyle.current.copy(
                color = LocalMenuColors.current.subtle,
                fontSize = if (compact) 9.sp else 10.sp
            )
        )
    }
}

/*
 * Lays out one product card in one of two shapes and draws its photo. When stacked, the details
 * and the photo sit side by side in a fixed-height row. Otherwise the photo sits above the details
 * in a column. Both shapes pass the same product, id and ordering flag to productCardDetails and
 * productCardPicture, so text and image stay in step. productCardPicture clips the photo according
 * to the design and may overlay a blend, a quantity badge and an offer label.
 */
// Content of a concept product card and the photo inside it.
@Composable
private fun ColumnScope.productCardContent(
    stacked: Boolean,
    fillHeight: Boolean,
    design: MenuDesign,
    scale: Float,
    large: Boolean,
    scheme: ColorScheme,
    product: JSONObject,
    id: String?,
    description: String?,
    allowOrdering: Boolean,
    onAdd: () -> Unit,
    canAdd: Boolean,
    client: MenuClient,
    quantity: Int
) {
    // Stacked cards get a fixed height here instead of taking it from the photo's aspect ratio.
    if (stacked) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val cardHeight = if (design.isTerra()) {
                // The Terra height is maxWidth / 3.1 clamped to 280..340, plus 260 for each unit
                // of scale above 1. For example, maxWidth 1000 gives 322.6, and scale 1.1 adds 26,
                // for about 348.6 dp. A scale below 1 adds nothing.
                val terraHeight = (maxWidth.value / 3.1f).coerceIn(280f, 340f) + (scale - 1f).coerceAtLeast(0f) *
                    260f
                terraHeight.dp
            } else {
                // The scale check wins over large, so a large card at scale 1.2 gets 216 dp, which
                // is less than the 224 dp it gets at scale 1.
                if (scale > 1.15f) 216.dp else if (large) 224.dp else 192.dp
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(cardHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Details and photo each get half the row width; the trailing true shows the
                // description.
                productCardDetails(
                    design,
                    scheme,
                    product,
                    id,
                    description,
                    allowOrdering,
                    onAdd,
                    canAdd,
                    large,
                    Modifier
                        .weight(.5f),
                    true
                )
                // The trailing true sets horizontalFade, so the blend runs sideways to suit the
                // side-by-side layout.
                productCardPicture(
                    id,
                    design,
                    large,
                    client,
                    product,
                    allowOrdering,
                    quantity,
                    scheme,
                    Modifier.weight(.5f).fillMaxHeight(),
                    true
                )
            }
        }
    } else {
        // With fillHeight, the column takes all available height and the photo's weight of 1
        // absorbs whatever the details leave over.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .let { if (fillHeight) it.fillMaxHeight() else it },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Without fillHeight, the photo height comes from width / ratio. For example, 330 dp
            // wide gives 200 dp tall when large, or about 270 dp otherwise.
            productCardPicture(
                id,
                design,
                large,
                client,
                product,
                allowOrdering,
                quantity,
                scheme,
                if (fillHeight) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth().aspectRatio(
                    if (large) 1.65f else 1.22f
                )
            )
            // The description shows only on large cards whose photo is sized by aspect ratio.
            productCardDetails(
                design,
                scheme,
                product,
                id,
                description,
                allowOrdering,
                onAdd,
                canAdd,
                large,
                Modifier
                    .fillMaxWidth(),
                showDescription = large && !fillHeight
            )
        }
    }
}

@Composable
private fun productCardPicture(
    id: String?,
    design: MenuDesign,
    large: Boolean,
    client: MenuClient,
    product: JSONObject,
    allowOrdering: Boolean,
    quantity: Int,
    scheme: ColorScheme,
    modifier: Modifier,
    horizontalFade: Boolean = false
) {
    // A null id still builds a tag, because Kotlin renders it as "null" inside the template.
    BoxWithConstraints(modifier.testTag("concept-photo-$id")) {
        ProductPhoto(
            client,
            product,
            0,
            (if (design == MenuDesign.COBALT) {
                // For Cobalt, the photo is a centered square whose side is the smaller box
                // dimension minus 20 dp. A 180×150 box gives 130 dp, and any box under 20 dp gives
                // 0 rather than a negative size. Large cards use 42 percent rounded corners
                // instead of a circle.
                Modifier.size(maxOf(minOf(maxWidth, maxHeight) - 20.dp, 0.dp)).align(Alignment.Center).clip(
                    if (large) RoundedCornerShape(42) else CircleShape
                )
            } else {
                Modifier.fillMaxSize()
            }).testTag("menu-photo-$id"),
            false,
            ContentScale.Crop
        )
        // The blend covers the whole box and is skipped for Cobalt's clipped photo.
        if (design != MenuDesign.COBALT) MenuPhotoBlend(Modifier.matchParentSize(), horizontalFade)
        // The badge needs both allowOrdering and a positive quantity. In that case id must be non-null, or
        // id!! throws.
        if (allowOrdering && quantity > 0) {
            MenuQuantityBadge(
                quantity,
                id!!,
                scheme.primary,
                Modifier.align(Alignment.TopEnd).padding(8.dp)
            )
        }
        // optBoolean yields false when the key is missing, so only products flagged onOffer get
        // the label. It sits top-start, opposite the badge.
        if (product.optBoolean("onOffer")) {
            Surface(
                Modifier.align(Alignment.TopStart).padding(8.dp),
                shape = RoundedCornerShape(12.dp),
                color = scheme.primaryContainer
            ) {
                Text(
                    "عرض",
                    Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/*
 * Renders one menu product card, used by the menu screens that pass in a product object, design,
 * colour scheme and add callback. The design picks one of two layouts. The TERRA layout is a
 * full-height card that measures its own width to size its type and pins the price and add button
 * to the bottom. Every other design gets a compact column with a price row and an icon button.
 * Both layouts read the same JSON fields: "price" as a long in minor units, and "available"
 * defaulting to true. Both give the name, price and add controls test tags suffixed with itemId,
 * and both route taps through onAdd with the same product object.
 */
/**
 * Shows the add control only when showAdd is true and the product is not marked unavailable, so
 * hiding it needs no extra flag from the caller. The enabled parameter only dims the control and
 * blocks taps. The large parameter is read only by the non-TERRA layout. The modifier is applied
 * to the outer card, so callers control its width and placement.
 */
@Composable
private fun productDetails(
    design: MenuDesign,
    scheme: ColorScheme,
    product: JSONObject,
    itemId: String,
    description: String,
    showAdd: Boolean,
    onAdd: (JSONObject) -> Unit,
    enabled: Boolean,
    large: Boolean,
    modifier: Modifier,
    showDescription: Boolean
) {
    // The TERRA branch is chosen by design.isTerra(). Every other MenuDesign, COBALT included,
    // falls through to the compact layout in the else branch.
    if (design.isTerra()) {
        // BoxWithConstraints exposes maxWidth so the card can size itself. propagateMinConstraints
        // = false stops the box's minimum size being forced onto the inner Column, which sets its
        // own fillMaxSize.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxHeight()
                .menuPaper(design, scheme.primary),
            propagateMinConstraints = false
        ) {
            // Narrow cards use smaller type and padding.
            val compact = maxWidth < 270.dp
            // With a maxWidth of 260.dp the card is compact and gets 23.sp names, 18.sp
            // descriptions and 12.dp side padding. At 300.dp it gets 27.sp, 21.sp and 18.dp.
            val nameSize = if (compact) 23.sp else 27.sp
            val descriptionSize = if (compact) 18.sp else 21.sp
            val horizontalPadding = if (compact) 12.dp else 18.dp
            // These test tags are built once per composition so the name and price Text calls
            // share the itemId suffix used by the add button and description tags.
            val nameSemantics = Modifier.testTag("menu-name-$itemId")
            val priceSemantics = Modifier.testTag("menu-price-$itemId")
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The name uses the same displayName(product) value that feeds the add button's
                // accessibility label, so the visible text and the spoken label stay in step.
                Text(
                    text = displayName(product),
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(nameSemantics),
                    color = scheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = nameSize,
                        lineHeight = if (compact) 29.sp else 34.sp
                    )
                )
                // A blank or whitespace-only description is skipped entirely, so no empty line
                // takes up the 6.dp spacing.
                if (showDescription && description.isNotBlank()) {
                    Text(
                        text = description,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("menu-description-$itemId"),
                        color = if (design == MenuDesign.TERRA_NIGHT) {
                            // TERRA_NIGHT takes the description colour from the theme, while other
                            // TERRA designs use a fixed colour that does not follow the scheme.
                            scheme.onSurfaceVariant
                        } else {
                            Color(0xFF654124)
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = descriptionSize,
                            lineHeight = if (compact) 25.sp else 29.sp
                        )
                    )
                }
                // The outer Column fills the card's height, so this weighted spacer takes all
                // leftover space and pushes the price and add button to the card's bottom edge.
                Spacer(Modifier.weight(1f))
                // The price is shown with exactly two decimal places, so a "price" of 1250 renders
                // as 12.50 and 5 renders as 0.05. getLong throws if the field is missing or not
                // numeric, so every product passed here needs a price.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Price is stored in minor units.
                    Text(
                        text = BigDecimal.valueOf(product.getLong("price"), 2)
                            .toPlainString() + " \u20C1",
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(priceSemantics),
                        color = scheme.primary,
                        overflow = TextOverflow.Clip,
                        maxLines = 1,
                        softWrap = false,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = if (compact) 19.sp else 23.sp
                        )
                    )
                    // optBoolean defaults to true, so a product without an "available" key counts
                    // as available. Only an explicit false hides the button and shows the
                    // unavailable label below.
                    if (showAdd && product.optBoolean("available", true)) {
                        // Only TERRA_NIGHT overrides the button colours with fixed values. Other
                        // TERRA designs keep the Material defaults from the current theme.
                        val addColors = if (design == MenuDesign.TERRA_NIGHT) {
                            ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF945D3C),
                                contentColor = Color(0xFFFFF1D7)
                            )
                        } else {
                            ButtonDefaults.buttonColors()
                        }
                        val addShape = RoundedCornerShape(28.dp)
                        val addContentPadding = PaddingValues(
                            horizontal = if (compact) 12.dp else 14.dp,
                            vertical = 0.dp
                        )
                        // Keyed on product, so the semantics lambda and its label are rebuilt only
                        // when a different product object is passed in.
                        val addOnSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(product) {
                            {
                                contentDescription = tr("إضافة {0}", displayName(product))
                            }
                        }
                        // Keyed on both onAdd and product, so a new callback or a new product
                        // yields a fresh lambda. Otherwise the Button receives the same instance
                        // across recompositions.
                        val addOnClick = remember(onAdd, product) {
                            { onAdd(product) }
                        }
                        // A fixed 48.dp height and a 48.dp minimum width keep the button at least
                        // a 48.dp touch target even with compact padding.
                        val addModifier = Modifier
                            .height(48.dp)
                            .widthIn(min = 48.dp)
                            .testTag("menu-add-$itemId")
                        val addContent: @Composable RowScope.() -> Unit = @Composable {
                            addButtonLabel()
                        }
                        // mergeDescendants = false keeps the label's own semantics separate, while
                        // the contentDescription set above names the product for accessibility
                        // services.
                        Button(
                            onClick = addOnClick,
                            modifier = addModifier
                                .semantics(
                                    mergeDescendants = false,
                                    properties = addOnSemantics
                                ),
                            enabled = enabled,
                            shape = addShape,
                            colors = addColors,
                            contentPadding = addContentPadding,
                            content = addContent
                        )
                    }
                }
                // This label sits after the price block, below the bottom-pinned controls. It
                // appears exactly when the add button was suppressed for availability.
                if (!product.optBoolean("available", true)) {
                    Text(
                        text = tr("غير متوفر"),
                        color = scheme.error,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        // Ends the function after the TERRA card so the compact layout below is never composed for
        // the same product.
        return
    } else {
        // In the compact layout the card wraps its content rather than filling the height, so
        // cards in a row can differ in height.
        Column(
            modifier = modifier
                .menuPaper(design, scheme.primary)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Here large only raises the name from 20.sp to 22.sp and its line height from 26.sp
            // to 28.sp. Color.Unspecified lets the colour come from the surrounding content
            // colour.
            Text(
                text = displayName(product),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("menu-name-$itemId"),
                color = Color.Unspecified,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = if (large) 22.sp else 20.sp,
                    lineHeight = if (large) 28.sp else 26.sp
                )
            )
            // Compact descriptions allow two lines instead of three and use the theme's small body
            // style at a fixed size.
            if (showDescription && description.isNotBlank()) {
                Text(
                    text = description,
                    color = scheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The 48.dp minimum height keeps the row as tall as the icon button, so the price
            // stays vertically centred whether or not the button is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the price all width left after the 48.dp button. With no button
                // it spans the whole row. Clip with softWrap off cuts a long price instead of
                // wrapping it.
                Text(
                    text = BigDecimal.valueOf(product.getLong("price"), 2).toPlainString() + " \u20C1",
                    modifier = Modifier
                        .weight(1f)
                        .testTag("menu-price-$itemId"),
                    color = scheme.primary,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    softWrap = false,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 18.sp
                    )
                )
                // Uses the same availability rule as the TERRA branch: a missing "available" key
                // counts as available.
                if (showAdd && product.optBoolean("available", true)) {
                    val iconOnSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(product) {
                        {
                            contentDescription = tr("إضافة {0}", displayName(product))
                        }
                    }
                    val iconOnClick = remember(onAdd, product) {
                        { onAdd(product) }
                    }
                    // The IconButton supplies the 48.dp touch target, while the inner 32.dp
                    // Surface is the visible chip.
                    IconButton(
                        onClick = iconOnClick,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("menu-add-$itemId")
                            .semantics(
                                mergeDescendants = false,
                                properties = iconOnSemantics
                            ),
                        enabled = enabled
                    ) {
                        // COBALT gets a rounded-square chip and every other non-TERRA design gets
                        // a circle. No elevation or border is set, so the chip's look comes only
                        // from its colours.
                        Surface(
                            modifier = Modifier.size(32.dp),
                            shape = if (design == MenuDesign.COBALT) {
                                RoundedCornerShape(10.dp)
                            } else {
                                CircleShape
                            },
                            color = if (enabled) scheme.primary else scheme.surfaceVariant,
                            contentColor = if (enabled) {
                                // When disabled, the icon uses onSurface at 0.38 alpha on a
                                // surfaceVariant chip instead of the primary colours.
                                scheme.onPrimary
                            } else {
                                scheme.onSurface.copy(alpha = 0.38f)
                            },
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            border = null,
                            content = @Composable {
                                addIcon()
                            }
                        )
                    }
                }
            }
            // The compact unavailable label uses the smaller labelSmall style and appears under
            // the price row.
            if (!product.optBoolean("available", true)) {
                Text(
                    text = tr("غير متوفر"),
                    color = scheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// Category header for a category with a custom background: the file MenuClient.refresh downloads
// to categoryPhoto(id), drawn through coil, with the category's icon and name over it. filled
// puts the name on a filled primary label instead of a dark scrim.
@Composable
fun MenuCategoryBanner(client: MenuClient, category: JSONObject?, id: String, name: String, filled: Boolean) {
    val context = LocalContext.current
    val background = client.categoryPhoto(id)
    Box(
        Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.BottomStart
    ) {
        // Until refresh has downloaded the file, the plain surfaceVariant box shows instead.
        if (background.exists()) AsyncImage(
            model = ImageRequest.Builder(context).data(background).memoryCacheKey(background.path + background.lastModified()).build(),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Surface(
            Modifier.padding(12.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (filled) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.45f),
            contentColor = if (filled) MaterialTheme.colorScheme.onPrimary else Color.White
        ) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(CategoryIcons.find(category?.optString("icon").orEmpty()).image ?: Icons.Outlined.Category, null, Modifier.size(20.dp))
                Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

// The product's first photo, as ConceptProductCard shows it.
@Composable
fun ConceptProductImage(client: MenuClient, product: JSONObject, modifier: Modifier = Modifier, hero: Boolean = false) {
    ProductPhoto(client, product, 0, modifier)
}

// The card ConceptMenuCatalog draws for each product, tagged "menu-product-<id>": tapping it calls
// open, and its add control (shown when allowOrdering, enabled by canAdd) calls add. Terra designs
// lay photo and details side by side; the others stack them in a card of cardHeight, where the
// photo takes what the details leave.
@Composable
fun MenuProductCardVariant(
    client: MenuClient,
    product: JSONObject,
    design: MenuDesign,
    allowOrdering: Boolean,
    canAdd: Boolean,
    quantity: Int,
    cardHeight: Dp,
    modifier: Modifier = Modifier,
    open: () -> Unit,
    add: () -> Unit
) {
    val id = product.getString("id")
    val scheme = MaterialTheme.colorScheme
    Card(
        onClick = open,
        modifier = modifier.then(if (design.isTerra()) Modifier else Modifier.height(cardHeight)).testTag("menu-product-$id"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surfaceContainerLowest)
    ) {
        productCardContent(
            design.isTerra(), true, design, LocalDensity.current.fontScale, false, scheme, product, id,
            product.optString("description"), allowOrdering, add, canAdd, client, quantity
        )
    }
}

// Text section of a concept product card. Its parameters line up one to one with productDetails'.
@Composable
private fun productCardDetails(
    design: MenuDesign,
    scheme: ColorScheme,
    product: JSONObject,
    id: String?,
    description: String?,
    showAdd: Boolean,
    onAdd: () -> Unit,
    enabled: Boolean,
    large: Boolean,
    modifier: Modifier,
    showDescription: Boolean
) {
    productDetails(design, scheme, product, id.toString(), description.orEmpty(), showAdd, { onAdd() }, enabled, large, modifier, showDescription)
}

// Label of the add buttons (Terra cards, product details).
@Composable
fun addButtonLabel() {
    Text(tr("إضافة"), maxLines = 1)
}

// Icon of the compact add chip, inset so it sits centred in the 32dp chip.
@Composable
fun addIcon() {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.padding(6.dp))
}
