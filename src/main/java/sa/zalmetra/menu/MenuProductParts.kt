/*
 * Small pieces the menu's cards, catalogue and cart share: a product's cached photo, its name and
 * prices as text (prices are long minor units, so 1500 reads 15.00), optional JSON fields, category
 * names and accents, the card colours and text styles, the details strip under a photo card, the
 * bronze typography and the screen-header local.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Fastfood
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.math.BigDecimal
import org.json.JSONObject
import sa.zalmetra.shared.localizedName
import sa.zalmetra.shared.tr

/**
 * The photo MenuClient cached for the product's id and index; the cache key joins the path with
 * the modification time, so a photo replaced at the same path is not served stale. Without the
 * file a plain surfaceVariant box with a food icon (smaller on a rail) takes its place.
 */
@Composable
fun ProductPhoto(client: MenuClient, product: JSONObject, index: Int, modifier: Modifier = Modifier, rail: Boolean = false, contentScale: ContentScale = ContentScale.Crop) {
    val file = client.photo(product.getString("id"), index)
    if (file.exists()) AsyncImage(
        model = ImageRequest.Builder(LocalContext.current).data(file).memoryCacheKey(file.path + file.lastModified()).build(),
        contentDescription = displayName(product),
        modifier = modifier,
        contentScale = contentScale,
    ) else Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Fastfood, null, Modifier.size(if (rail) 24.dp else 40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

fun displayName(product: JSONObject): String = localizedName(product.optString("name"), product.optStringOrNull("nameEn"))

/** The product's price, already resolved by selectedProduct, times quantity; throws on overflow. */
fun menuLineTotal(product: JSONObject, quantity: Int): Long = Math.multiplyExact(product.getLong("price"), quantity.toLong())

/** Minor units with two decimals, as MenuCartDialog's moneyText: 1500.0 gives "15.00 ⃁". */
fun money(amount: Double): String = BigDecimal.valueOf(Math.round(amount), 2).toPlainString() + " \u20c1"

fun formatPrice(product: JSONObject): String = money(product.getLong("price").toDouble())

/** The product's own "unit" upper-cased ("kg" gives "KG"), or empty when it has none. */
fun inferredUnit(product: JSONObject): String = product.optStringOrNull("unit")?.uppercase().orEmpty()

/** The string resource named name (R.string.<name>), formatted with arg. */
@Composable
fun string(name: String, arg: Any): String {
    val context = LocalContext.current
    return stringResource(context.resources.getIdentifier(name, "string", context.packageName), arg)
}

/** Null when the key is missing, JSON null or blank. */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)

/** Null when the key is missing, JSON null or not a number. */
fun JSONObject.optNumberOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key).takeUnless(Double::isNaN)

/** base at size, with the user's font scale honoured only up to 1.3 so compact card text stays on its line. */
fun compactTextStyle(size: TextUnit, base: TextStyle, fontScale: Float): TextStyle =
    base.copy(fontSize = size * (fontScale.coerceAtMost(1.3f) / fontScale))

/** A pill with the product's "dietary" text (for example VEGAN); nothing when it has none. */
@Composable
fun DietaryStatusChip(product: JSONObject) {
    val dietary = product.optStringOrNull("dietary") ?: return
    Surface(color = LocalMenuColors.current.secondaryContainer, shape = RoundedCornerShape(100.dp)) {
        Text(dietary, Modifier.padding(horizontal = 7.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, color = LocalMenuColors.current.onSecondaryContainer)
    }
}

/** The product's "calories" as "<n> kcal"; nothing when it has none. */
@Composable
fun ProductNutritionRow(product: JSONObject) {
    val calories = product.optNumberOrNull("calories") ?: return
    Text("${calories.toLong()} kcal", style = MaterialTheme.typography.labelSmall, color = LocalMenuColors.current.subtle, maxLines = 1)
}

class MenuColors(val secondaryContainer: Color, val onSecondaryContainer: Color, val subtle: Color)

/** The card colours, read from the current MaterialTheme so they follow every design. */
object LocalMenuColors {
    val current: MenuColors
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.let {
            MenuColors(it.secondaryContainer, it.onSecondaryContainer, it.onSurfaceVariant)
        }
}

/**
 * nameJson is either a JSON object of names by language ({"ar": "...", "en": "..."}), which gives
 * the language's name, then Arabic, then English, then the code; or plain text, which is the name
 * itself (the code when blank).
 */
fun localizedCategoryName(nameJson: String, code: String, language: String): String {
    val names = runCatching { JSONObject(nameJson) }.getOrNull() ?: return nameJson.ifBlank { code }
    return listOf(language, "ar", "en").firstNotNullOfOrNull { names.optStringOrNull(it) } ?: code
}

/** The category's "color" (#RRGGBB), or fallback when it is missing or not a colour. */
fun categoryAccent(category: JSONObject?, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(category!!.getString("color"))) }.getOrDefault(fallback)

/**
 * The name and price under a photo card, with an add button tagged "menu-add-<id>" when ordering
 * is allowed; it is enabled when canAdd is true and the product is available (missing counts as
 * available). photo insets the strip from the photo's edges.
 */
@Composable
fun MenuProductDetails(product: JSONObject, allowOrdering: Boolean, canAdd: Boolean, accent: Color, add: (JSONObject) -> Unit, photo: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = if (photo) 12.dp else 0.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(displayName(product), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(formatPrice(product), color = accent, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        }
        if (allowOrdering) FilledIconButton(
            onClick = { add(product) },
            enabled = canAdd && product.optBoolean("available", true),
            modifier = Modifier.testTag("menu-add-${product.getString("id")}"),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent, contentColor = Color.White),
        ) {
            Icon(Icons.Filled.Add, tr("إضافة {0}", displayName(product)))
        }
    }
}

private val cashierFontFamily = FontFamily(
    Font(R.font.cashier_regular, FontWeight.Normal),
    Font(R.font.cashier_medium, FontWeight.Medium),
    Font(R.font.cashier_bold, FontWeight.Bold),
)

/** With bronze, every style in the cashier font; otherwise the typography unchanged. */
fun Typography.bronzeMenuTypography(bronze: Boolean): Typography {
    if (!bronze) return this
    fun TextStyle.cashier() = copy(fontFamily = cashierFontFamily)
    return copy(
        displayLarge = displayLarge.cashier(), displayMedium = displayMedium.cashier(), displaySmall = displaySmall.cashier(),
        headlineLarge = headlineLarge.cashier(), headlineMedium = headlineMedium.cashier(), headlineSmall = headlineSmall.cashier(),
        titleLarge = titleLarge.cashier(), titleMedium = titleMedium.cashier(), titleSmall = titleSmall.cashier(),
        bodyLarge = bodyLarge.cashier(), bodyMedium = bodyMedium.cashier(), bodySmall = bodySmall.cashier(),
        labelLarge = labelLarge.cashier(), labelMedium = labelMedium.cashier(), labelSmall = labelSmall.cashier(),
    )
}

/** An optional header a screen draws above its content; null (the default) draws none. */
val LocalScreenHeader: ProvidableCompositionLocal<(@Composable () -> Unit)?> = staticCompositionLocalOf { null }
