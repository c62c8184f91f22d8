package sa.zalmetra.menu

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Supplies optional sample-photo URLs for catalog line items. Empty when not provided.
 */
val LocalCatalogSamplePhotos: ProvidableCompositionLocal<Map<String, String>> = staticCompositionLocalOf<Map<String, String>> { emptyMap() }
