/*
 * Builds Material 3 color schemes for each MenuDesign, wraps content in a theme chosen either by
 * the caller or from stored preferences, and draws the shop header that reacts to that theme.
 * MenuDesignTheme keeps two preference values in Compose state: a JSON appearance snapshot and a
 * device mode. Change listeners refresh both values, and from them the theme resolves one design.
 * It publishes that design through LocalMenuDesign along with a MaterialTheme built from
 * menuDesignColors. MenuShopBrand reads LocalMenuDesign back, so outside a MenuDesignTheme it sees
 * only the SYSTEM default.
 */
package sa.zalmetra.menu

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import org.json.JSONObject
import sa.zalmetra.shared.LocalScreenStyle
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.tr

/**
 * Static local with SYSTEM as the value when no provider exists; because it is static, a new value
 * recomposes the whole provided subtree rather than only the readers.
 */
val LocalMenuDesign: ProvidableCompositionLocal<MenuDesign> = staticCompositionLocalOf { MenuDesign.SYSTEM }

/**
 * NIGHT is the only design given the dark base; every other design, including SYSTEM, gets the
 * light one. Roles not listed keep the defaults of darkColorScheme or lightColorScheme.
 */
private fun baseMenuDesignColors(design: MenuDesign) = if (design == MenuDesign.NIGHT) darkColorScheme(
    primary = Color(0xFFD3AC74), onPrimary = Color(0xFF211B12), primaryContainer = Color(0xFF443828), onPrimaryContainer = Color(0xFFF8E3BE),
    secondary = Color(0xFFCEB38C), secondaryContainer = Color(0xFF3A3530), onSecondaryContainer = Color(0xFFF1E6D6),
    background = Color(0xFF1A1D21), onBackground = Color(0xFFF5F1E9), surface = Color(0xFF1A1D21), onSurface = Color(0xFFF5F1E9),
    surfaceVariant = Color(0xFF303338), onSurfaceVariant = Color(0xFFC3BFB8), surfaceTint = Color(0xFFD3AC74), outline = Color(0xFF8D8272), outlineVariant = Color(0xFF45474B),
    surfaceContainerLowest = Color(0xFF22252A), surfaceContainerLow = Color(0xFF24272C), surfaceContainer = Color(0xFF292C31),
    surfaceContainerHigh = Color(0xFF303338), surfaceContainerHighest = Color(0xFF383B3F),
) else lightColorScheme(
    primary = Color(0xFF89633B), onPrimary = Color.White, primaryContainer = Color(0xFFF0E2CC), onPrimaryContainer = Color(0xFF48341E),
    secondary = Color(0xFF9A7950), secondaryContainer = Color(0xFFEDE6DA), onSecondaryContainer = Color(0xFF493B2A),
    background = Color(0xFFFBFAF7), onBackground = Color(0xFF252422), surface = Color(0xFFFBFAF7), onSurface = Color(0xFF252422),
    surfaceVariant = Color(0xFFECE8E1), onSurfaceVariant = Color(0xFF686157), surfaceTint = Color(0xFF89633B), outline = Color(0xFF9C8D78), outlineVariant = Color(0xFFDDD5C8),
    surfaceContainerLowest = Color(0xFFFFF9EF), surfaceContainerLow = Color(0xFFF6F0E5), surfaceContainer = Color(0xFFF1EBDF),
    surfaceContainerHigh = Color(0xFFECE5D7), surfaceContainerHighest = Color(0xFFE5DCCA),
)

/**
 * Branches are tried in order: TERRA_NIGHT first with its own dark scheme, then every design whose
 * isConcept() is false through the base schemes, and finally concept designs derived from a
 * seven-color palette.
 */
fun menuDesignColors(design: MenuDesign): ColorScheme = when {
    design == MenuDesign.TERRA_NIGHT -> darkColorScheme(
        primary = Color(0xFFCCA66E),
        onPrimary = Color(0xFF302217),
        primaryContainer = Color(0xFF62402D),
        onPrimaryContainer = Color(0xFFFFE5BB),
        secondary = Color(0xFFD3AC7E),
        onSecondary = Color(0xFF34251C),
        secondaryContainer = Color(0xFF513C2D),
        onSecondaryContainer = Color(0xFFF5E2C1),
        background = Color(0xFF292827),
        onBackground = Color(0xFFF0DDB9),
        surface = Color(0xFF292827),
        onSurface = Color(0xFFE3C18D),
        surfaceVariant = Color(0xFF3B332D),
        onSurfaceVariant = Color(0xFFF0DDB9),
        surfaceTint = Color(0xFFCCA66E),
        outline = Color(0xFFAE8558),
        outlineVariant = Color(0xFF896444),
        surfaceContainerLowest = Color(0xFF302B27),
        surfaceContainerLow = Color(0xFF332D28),
        surfaceContainer = Color(0xFF39312A),
        surfaceContainerHigh = Color(0xFF44372B),
        surfaceContainerHighest = Color(0xFF503D2D),
    )
    !design.isConcept() -> baseMenuDesignColors(design)
    else -> {
        // Palette order: primary, background, paper, ink, container, secondary, outline.
        val palette = when (design) {
            // Each list must keep exactly seven entries in the order given above, because they are
            // read by position; any concept design not named here uses the last list.
            MenuDesign.SAGE -> listOf(
                Color(0xFF526044), Color(0xFFF9F7F0), Color(0xFFF0ECE1), Color(0xFF25321F),
                Color(0xFFE1E7D8), Color(0xFF9B8055), Color(0xFFD4D5C5),
            )
            MenuDesign.TERRA -> listOf(
                Color(0xFFA55235), Color(0xFFFBF5E9), Color(0xFFF3E9D7), Color(0xFF452A1B),
                Color(0xFFF0DCCF), Color(0xFF8A734A), Color(0xFFE0CFB8),
            )
            MenuDesign.TERRA_DAY -> listOf(
                Color(0xFF885034), Color(0xFFF5EDDE), Color(0xFFFCF5E6), Color(0xFF422719),
                Color(0xFFEAD6BB), Color(0xFF925F36), Color(0xFFAF8B66),
            )
            MenuDesign.SIGNATURE -> listOf(
                Color(0xFF711C2A), Color(0xFFFCF6EE), Color(0xFFF5EBDF), Color(0xFF431B23),
                Color(0xFFF1DDE0), Color(0xFFB17F53), Color(0xFFE0CCBF),
            )
            else -> listOf(
                Color(0xFF1258AC), Color(0xFFFDFDF9), Color(0xFFF3F5F3), Color(0xFF102C57),
                Color(0xFFDCE9F8), Color(0xFF9B791D), Color(0xFFD7DFE5),
            )
        }
        // Kotlin destructures a List only up to component5, so the sixth and seventh entries are
        // read by index below.
        val (primary, background, paper, ink, container) = palette
        val secondary = palette[5]
        val outline = palette[6]
        // The light DAY base supplies every role that the copy below does not override, such as
        // the error and inverse colors.
        val base = baseMenuDesignColors(MenuDesign.DAY)
        // onPrimary and onSecondary are always white here, and the palette's outline entry becomes
        // outlineVariant. The outline role is instead the midpoint between ink and background.
        // onSurfaceVariant sits 28 percent of the way from ink toward background, and
        // surfaceContainer is paper with 3.5 percent of primary mixed in.
        base.copy(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = container,
            onPrimaryContainer = ink,
            secondary = secondary,
            onSecondary = Color.White,
            secondaryContainer = if (design == MenuDesign.COBALT) Color(0xFFFFEDBB) else container,
            onSecondaryContainer = ink,
            background = background,
            onBackground = ink,
            surface = background,
            onSurface = ink,
            surfaceVariant = paper,
            onSurfaceVariant = lerp(ink, background, 0.28f),
            surfaceTint = primary,
            outline = lerp(ink, background, 0.5f),
            outlineVariant = outline,
            surfaceContainerLowest = paper,
            surfaceContainerLow = paper,
            surfaceContainer = lerp(paper, primary, 0.035f),
            surfaceContainerHigh = container,
            surfaceContainerHighest = container,
        )
    }
}

/**
 * A non-null design is used as given and ignores the device mode; null means the design comes from
 * the stored snapshot and is gated by the device mode.
 */
@Composable fun MenuDesignTheme(design: MenuDesign? = null, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // A private preferences file; the same file object is used as the key for the state
    // and the listener below.
    val snapshotPreferences = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)
    // Seeded once from the stored value; afterwards it changes only through the listener below.
    var snapshot by remember(snapshotPreferences) { mutableStateOf(snapshotPreferences.getString("snapshot", null)) }
    // The listener must be unregistered on dispose, or it would keep writing into state after the
    // composition leaves. A null key arrives when the file is cleared, so that case re-reads too.
    DisposableEffect(snapshotPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "snapshot") snapshot = snapshotPreferences.getString("snapshot", null)
        }
        snapshotPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { snapshotPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val pairingPreferences = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    // An unset device mode reads as MENU, so a fresh install is treated as a menu screen.
    var deviceMode by remember(pairingPreferences) { mutableStateOf(pairingPreferences.getString("device-mode", "MENU")) }
    DisposableEffect(pairingPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "device-mode") deviceMode = pairingPreferences.getString("device-mode", "MENU")
        }
        pairingPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { pairingPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Parsing reruns only when the snapshot string changes. A null snapshot becomes an empty
    // string, which JSONObject rejects, so runCatching passes null to MenuDesign.read; a missing
    // key yields an empty string from optString.
    val requestedDesign = design ?: remember(snapshot) {
        MenuDesign.read(runCatching { JSONObject(snapshot.orEmpty()).optString("menuDesign") }.getOrNull())
    }
    // For example, with design null and a stored mode other than MENU or VIEW, the result is
    // SYSTEM even if the snapshot names another design.
    val currentDesign = if (design == null && deviceMode !in setOf("MENU", "VIEW")) MenuDesign.SYSTEM else requestedDesign
    CompositionLocalProvider(LocalMenuDesign provides currentDesign) {
        // For SYSTEM in MENU or VIEW mode, only the typography changes and the outer colors stay.
        // For SYSTEM in any other mode, content is drawn with no theme of its own. Every other
        // design clears LocalScreenHeader, forces the default screen style, and passes !isTerra()
        // to the typography.
        if (currentDesign == MenuDesign.SYSTEM) {
            if (deviceMode in setOf("MENU", "VIEW")) MaterialTheme(typography = MaterialTheme.typography.bronzeMenuTypography(true), content = content)
            else content()
        } else CompositionLocalProvider(
            LocalScreenHeader provides null,
            LocalScreenStyle provides "default",
        ) {
            MaterialTheme(
                colorScheme = menuDesignColors(currentDesign),
                typography = MaterialTheme.typography.bronzeMenuTypography(!currentDesign.isTerra()),
                content = content,
            )
        }
    }
}

/**
 * Draws the header row with logo, shop name and optional action slot, plus an optional VAT note.
 * The layout is picked from LocalMenuDesign, so the call must sit inside MenuDesignTheme to get
 * anything but the SYSTEM layout.
 */
@Composable fun MenuShopBrand(
    client: MenuClient,
    name: String,
    vatIncluded: Boolean = false,
    actions: @Composable (() -> Unit)? = null,
) {
    // A smallest width of 600dp or more counts as a tablet; the choice is fixed per configuration
    // and does not change with rotation.
    val tablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val logo = client.logo()
    val design = LocalMenuDesign.current
    val context = LocalContext.current
    // In bronze designs the logo and name are centered as a group, with actions pinned to the
    // trailing edge; no fallback icon is drawn when the logo is missing.
    if (design.isBronze()) Column(
        modifier = Modifier.fillMaxWidth().menuPaper(design, MaterialTheme.colorScheme.primary).padding(top = 8.dp, bottom = 6.dp).testTag("menu-shop-brand"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 60.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1 makes this inner row take all width the actions leave over, and its
            // centered arrangement keeps logo and name in the middle of that space.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            ) {
                // The cache key joins the path with the modification time, so a logo replaced at
                // the same path gets a new key instead of a stale cached image.
                if (logo.exists()) AsyncImage(
                    model = ImageRequest.Builder(context).data(logo).memoryCacheKey(logo.path + logo.lastModified()).build(),
                    contentDescription = tr("شعار المنشأة"),
                    modifier = Modifier.size(if (tablet) 52.dp else 40.dp).testTag("menu-shop-logo"),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    name,
                    modifier = Modifier.weight(1f, fill = false).testTag("menu-shop-name"),
                    color = MaterialTheme.colorScheme.primary,
                    style = if (tablet) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            actions?.invoke()
        }
        // The VAT note spans the column and is centered by the column's alignment.
        if (vatIncluded) Text(tr("الأسعار شاملة ضريبة القيمة المضافة"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
    else Column(
        modifier = Modifier.fillMaxWidth().menuPaper(design, MaterialTheme.colorScheme.primary).padding(start = 54.dp, top = 8.dp, end = 54.dp, bottom = 6.dp).testTag("menu-shop-brand"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (design.isConcept()) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        // Concept designs fill the width and start-align the header; other designs wrap the row
        // and center it in the column.
        Row(
            modifier = if (design.isConcept()) Modifier.fillMaxWidth() else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Without a logo file, a decorative storefront icon takes its place, so the name keeps
            // a leading mark.
            if (logo.exists()) AsyncImage(
                model = ImageRequest.Builder(context).data(logo).memoryCacheKey(logo.path + logo.lastModified()).build(),
                contentDescription = tr("شعار المنشأة"),
                modifier = Modifier.size(if (tablet) 56.dp else 48.dp).testTag("menu-shop-logo"),
                contentScale = ContentScale.Fit,
            ) else Icon(Icons.Outlined.Storefront, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
            Text(
                name,
                modifier = (if (actions != null) Modifier.weight(1f) else Modifier).testTag("menu-shop-name"),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = if (tablet) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Actions come last in the row, after the name, in both layouts.
            actions?.invoke()
        }
        // The label is translated through tr and drawn in the muted onSurfaceVariant color,
        // matching the bronze branch.
        if (vatIncluded) Text(
            tr("الأسعار شاملة ضريبة القيمة المضافة"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
