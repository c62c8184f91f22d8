/*
 * Lays out one product card in one of two shapes and draws its photo. When stacked, the details
 * and the photo sit side by side in a fixed-height row. Otherwise the photo sits above the details
 * in a column. Both shapes pass the same product, id and faded state to productCardDetails and
 * productCardPicture, so text and image stay in step. productCardPicture clips the photo according
 * to the design and may overlay a blend, a quantity badge and an offer label.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.MenuDesign

// Content of a concept product card and the photo inside it.
// The card's text section is drawn by
//   productCardDetails(design: MenuDesign, scheme: ColorScheme, product: JSONObject, id: String?,
//       name: String?, faded: Boolean, onClick: () -> Unit, showPrice: Boolean, large: Boolean,
//       modifier: Modifier, compact: Boolean)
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
    name: String?,
    faded: Boolean,
    onClick: () -> Unit,
    showPrice: Boolean,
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
                val relativeScale = (maxWidth.value / 3.1f).coerceIn(280f, 340f) + (scale - 1f).coerceAtLeast(0f) *
                    260f
                relativeScale.dp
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
                // Details and photo each get half the row width; the trailing true turns on
                // compact details.
                productCardDetails(
                    design,
                    scheme,
                    product,
                    id,
                    name,
                    faded,
                    onClick,
                    showPrice,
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
                    faded,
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
                faded,
                quantity,
                scheme,
                if (fillHeight) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth().aspectRatio(
                    if (large) 1.65f else 1.22f
                )
            )
            // Details are compact only for large cards whose photo is sized by aspect ratio.
            productCardDetails(
                design,
                scheme,
                product,
                id,
                name,
                faded,
                onClick,
                showPrice,
                large,
                Modifier
                    .fillMaxWidth(),
                compact = large && !fillHeight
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
    faded: Boolean,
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
        // The badge needs both faded and a positive quantity. In that case id must be non-null, or
        // id!! throws.
        if (faded && quantity > 0) {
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
