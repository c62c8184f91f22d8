/*
 * Holds the product gallery's two button labels as RowScope content, both passed through tr.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

internal object ComposableSingletonsProductGallery {
  internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr(text = "تصغير للتمرير بين المنتجات"))
      }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr(text = "إغلاق"))
      }
}
