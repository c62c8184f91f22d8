/*
 * Renders one menu product card, used by the menu screens that pass in a product object, design,
 * colour scheme and add callback. The design picks one of two layouts. The TERRA layout is a
 * full-height card that measures its own width to size its type and pins the price and add button
 * to the bottom. Every other design gets a compact column with a price row and an icon button.
 * Both layouts read the same JSON fields: "price" as a long in minor units, and "available"
 * defaulting to true. Both give the name, price and add controls test tags suffixed with itemId,
 * and both route taps through onAdd with the same product object.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ColorScheme
import java.math.BigDecimal
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.tr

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
                            .toPlainString() + " ${'\u20C1'}",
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
                        val addContent: @Composable () -> Unit = @Composable {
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
                    text = BigDecimal.valueOf(product.getLong("price"), 2).toPlainString() + " ${'\u20C1'}",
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
