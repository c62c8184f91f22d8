/*
 * Provides drawing and layout helpers for concept menu designs: a Modifier that paints faint
 * ornaments behind content, and a grid column count. The Modifier builds its paths once per cache
 * pass and reuses them on every draw, and both functions branch on the design's isConcept and
 * isTerra checks.
 */
package sa.zalmetra.menu

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.MenuDesign
import kotlin.math.ceil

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
