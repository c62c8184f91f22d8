/*
 * Renders one menu product, held as a JSONObject, as a clickable card in either a horizontal row
 * layout or a vertical image-over-text layout. ConceptProductCard reads fields such as id, name,
 * serving, price and available straight from the JSON. It hands that same object back through the
 * open and add callbacks. It composes ProductBadgeContent for pill badges and, in the vertical
 * layout only, ConceptPriceTag plus the ordering controls. Styling comes from LocalMenuDesign,
 * LocalMenuColors and MaterialTheme, so the card must sit under providers that supply those
 * locals.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign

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
                            androidx.compose.material3.Icon(
                                Icons.Filled.Add,
                                null,
                                modifier = Modifier.size(
                                    18.dp
                                )
                            )
                        } else FilledTonalButton(onClick = { add(product) }, enabled = product.optBoolean("available", true) && canAdd) {
                            // The full-size variant shows the "Add" label followed by a 15dp plus
                            // icon.
                            Text("Add"); androidx.compose.material3.Icon(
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
