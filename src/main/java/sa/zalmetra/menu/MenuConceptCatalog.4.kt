/*
 * Fills a lazy grid with the menu catalogue: for each category it adds one full-width header, then
 * that category's products. The header is a banner when the category's JSON detail has a non-blank
 * background, otherwise a row with an icon, the title and a divider. Products either go into a
 * full-width lead block holding the first five plus ordinary entries for the rest, or into a plain
 * card grid whose first card may take a whole row. Favorites, flags and callbacks are passed
 * through unchanged to each composable.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.CategoryIcons
import sa.zalmetra.shared.MenuDesign

/**
 * Every key added here shares one grid, so category ids and product "id" values must be unique
 * across all categories.
 */
private fun LazyGridScope.addCatalogueItems(
    categories: List<Triple<String, String, List<JSONObject>>>,
    catsById: Map<String, JSONObject>,
    groupWithHero: Boolean,
    client: MenuClient,
    filledGlyphs: Boolean,
    favorites: Map<String, Any?>,
    canFavorite: Boolean,
    asArabic: Boolean,
    onFav: (String) -> Unit,
    onQuickView: (String) -> Unit,
    glyphR: Dp,
    widenFirst: Boolean,
    design: MenuDesign,
    cardWidth: Float,
    cardHeight: Float,
    cardCorner: Float,
) {
    categories.forEach { (catId, catName, catItems) ->
        val catDetail = catsById[catId]
        // A category missing from catsById, or with no background, gives "" here, so it gets the
        // plain header row.
        val hasBanner = (catDetail?.optString("background") ?: "").isNotBlank()

        item(key = "category-$catId", span = { GridItemSpan(maxLineSpan) }) {
            if (hasBanner) {
                MenuCategoryBanner(client, catDetail, catId, catName, filledGlyphs)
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
                ConceptEditorialLead(client, lead, favorites, canFavorite, asArabic, onFav, onQuickView, glyphR)
            }
            // The index passed on is the position within rest, not within the whole category.
            items(rest, key = { it.getString("id") },
                contentType = { null }) { p ->
                CatalogueEntry(rest, rest.indexOf(p), client, favorites, canFavorite, asArabic, onFav, onQuickView)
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
                CatalogueCard(p, isInLead, favorites, cardWidth, cardHeight, cardCorner, client, canFavorite, asArabic, onFav, onQuickView)
            }
        }
    }
}
