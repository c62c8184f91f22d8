/*
 * Builds two pieces of a menu screen: a category strip and a product grid, both fed from the same
 * list of triples whose first value serves as the item key. conceptNavigation lays the strip out
 * as a vertical column or a horizontal row and hands each entry, with the selection State and
 * callback, to ConceptNavigationItem. conceptCatalogue shows a centred message when the list is
 * empty, or otherwise a fixed-column grid filled by conceptCatalogueItems.
 */
package sa.zalmetra.menu

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.tr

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
                val list2 = list.withIndex().toList()
                // The key is each entry's first value, so these must be unique within the list,
                // because lazy lists reject duplicate keys. A null contentType puts every item in
                // one reuse pool.
                items(
                    count = list2.size,
                    key = { list2[it].value.first },
                    contentType = { null }
                ) { index ->
                    ConceptNavigationItem(list2, index, map, onSelect, state)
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
                val list2 = list.withIndex().toList()
                items(
                    count = list2.size,
                    key = { list2[it].value.first },
                    contentType = { null }
                ) { index ->
                    ConceptNavigationItem(list2, index, map, onSelect, state)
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
    enabled: Boolean,
    counts: Map<String, Int>,
    compact: Boolean,
    showPrice: Boolean,
    onOpen: (JSONObject) -> Unit,
    onAdd: (JSONObject) -> Unit,
    itemSpacing: Float,
    rtl: Boolean,
    topPad: Float,
    gutter: Float,
    bottomPad: Float,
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
            list, map, client, enabled, twoColumns, counts, compact, showPrice,
            onOpen, onAdd, itemSpacing, rtl, design, topPad, gutter, bottomPad
        ) {
            {
                conceptCatalogueItems(
                    list, map, twoColumns, client, enabled, counts, compact, showPrice,
                    onOpen, onAdd, itemSpacing, rtl, design, topPad, gutter, bottomPad, this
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
