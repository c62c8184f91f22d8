/*
 * Draws the gradient scrims that fade photos in the menu into the surface color, and the
 * pill-shaped badge that shows a product's cart quantity. Both read colors and type from the
 * current MaterialTheme, so they follow the active color scheme.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.zalmetra.shared.tr

@Composable
internal fun MenuPhotoBlend(modifier: Modifier, horizontal: Boolean = false, caption: Boolean = false) {
    val surface = MaterialTheme.colorScheme.surfaceContainerLowest
    // Stops run top to bottom: the photo stays clear through 76% of the height, then fades into a
    // fully opaque surface at the bottom. The caption variant adds a stop so the fade reaches 95%
    // opacity by 94%.
    val vertical = if (caption) arrayOf(0f to Color.Transparent, 0.76f to Color.Transparent, 0.81f to surface.copy(.18f), 0.87f to surface.copy(.66f), 0.94f to surface.copy(.95f), 1f to surface) else arrayOf(0f to Color.Transparent, 0.76f to Color.Transparent, 0.84f to surface.copy(.18f), 0.92f to surface.copy(.65f), 1f to surface)
    var stops = vertical
    // Mirrors the stops so a stop at 0.76 moves to 0.24 and the opaque end moves to offset 0. A
    // horizontal gradient runs left to right in both directions, so the opaque edge sits on the
    // layout's start side in both LTR and RTL.
    if (horizontal && LocalLayoutDirection.current == LayoutDirection.Ltr) stops = stops.reversed().map { (offset, color) -> (1f - offset) to color }.toTypedArray()
    val brush = if (horizontal) Brush.horizontalGradient(colorStops = *stops) else Brush.verticalGradient(colorStops = *stops)
    Box(modifier.background(brush))
}

private val QuantityBadgeMinSize = 44.dp

@Composable
internal fun MenuQuantityBadge(quantity: Int, id: String, color: Color, modifier: Modifier = Modifier) {
    // Picks black text on bright fills and white on dark ones. White (luminance 1) gets black
    // text, while pure blue (about 0.07) gets white.
    val content = if (color.luminance() > .179f) Color.Black else Color.White
    val label = tr("الكمية في السلة: {0}", quantity)
    // The 50% corner shape makes the badge a pill. The semantics block gives screen readers the
    // label instead of the bare number.
    Surface(modifier.testTag("menu-product-quantity-$id").semantics(mergeDescendants = false) { contentDescription = label }, shape = RoundedCornerShape(50), color = color, contentColor = content, tonalElevation = 0.dp, shadowElevation = 2.dp, border = BorderStroke(1.dp, content.copy(.22f))) {
        // The 44dp minimum in both directions keeps a one-digit count in a circle; longer counts
        // widen it into a pill.
        Box(Modifier.defaultMinSize(QuantityBadgeMinSize, QuantityBadgeMinSize).padding(horizontal = 9.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(quantity.toString(), Modifier.width(IntrinsicSize.Min), fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium.copy(fontSize = 26.sp, lineHeight = 32.sp), color = content)
        }
    }
}
