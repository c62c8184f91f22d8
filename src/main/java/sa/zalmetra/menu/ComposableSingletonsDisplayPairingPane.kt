/*
 * Keeps the Done, Cancel and Delete labels as stored row-content lambdas, each passing its Arabic
 * text through tr.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

internal object `ComposableSingletons$DisplayPairingPaneKt` {
  internal val `lambda$1051201213`: @Composable RowScope.() -> Unit = {
    Text(tr("تم"))
  }
  internal val `lambda$-670801473`: @Composable RowScope.() -> Unit = {
    Text(tr("إلغاء"))
  }
  internal val `lambda$81616568`: @Composable RowScope.() -> Unit = {
    Text(tr("حذف"))
  }
}
