/*
 * Keeps the Done, Cancel and Delete labels as stored row-content lambdas, each passing its Arabic
 * text through tr.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

internal object ComposableSingletonsDisplayPairingPane {
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(tr("تم"))
  }
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("إلغاء"))
  }
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(tr("حذف"))
  }
}
