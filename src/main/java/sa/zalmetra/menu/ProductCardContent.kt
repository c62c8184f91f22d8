/*
 * Draws one menu product as a photo card: a Box sized by aspect ratio stacks the product photo, a
 * blend overlay, an optional quantity badge, an optional offer label and the product details
 * pinned to the bottom. All inputs are fields set once at construction, and invoke renders the
 * card from a column's scope. The product JSON supplies the id used in test tags and the onOffer
 * flag, while quantity, canAdd and add pass through to the badge and details.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ProductCardContent(
    private val tablet: Boolean,
    private val allowOrdering: Boolean,
    private val client: MenuClient,
    private val product: JSONObject,
    private val quantity: Int,
    private val accent: Color,
    private val canAdd: Boolean,
    private val add: (JSONObject) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // getString throws JSONException when the product has no id, so every product given here
        // must carry one.
        val productId = product.getString("id")
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (tablet || !allowOrdering) 0.95f else 0.78f)
        ) {
            ProductPhoto(
                client = client,
                product = product,
                index = 0,
                modifier = Modifier
                    .matchParentSize()
                    .testTag("menu-photo-$productId"),
                rail = false,
                contentScale = ContentScale.Crop
            )
            // Box draws later children on top, so the blend covers the photo while the badge,
            // offer label and details stay above it.
            MenuPhotoBlend(
                modifier = Modifier.matchParentSize()
            )
            // The badge shows only when ordering is allowed and quantity is positive; zero or
            // negative shows nothing.
            if (allowOrdering && quantity > 0) {
                MenuQuantityBadge(
                    quantity = quantity,
                    id = productId,
                    color = accent,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                )
            }
            // optBoolean gives false when onOffer is missing, so products without the flag get no
            // label.
            if (product.optBoolean("onOffer")) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = accent,
                    contentColor = Color.White
                ) {
                    Text(
                        text = stringResource(R.string.offer),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
            ) {
                MenuProductDetails(
                    product = product,
                    allowOrdering = allowOrdering,
                    canAdd = canAdd,
                    accent = accent,
                    add = add,
                    photo = true
                )
            }
        }
    }
}
