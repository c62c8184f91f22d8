/*
 * Supplies the fixed texts for a dialog that confirms re-pairing and clearing the current order:
 * two button labels, a title and a body, all passed through tr.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

internal object ComposableSingletonsPendingPairConfirmation {
  internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr(text = "تأكيد الاقتران ومسح الطلب"))
      }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = tr(text = "إلغاء"))
      }

  internal val title: @Composable () -> Unit = {
        Text(text = tr(text = "مسح الطلب الحالي وإعادة الاقتران؟"))
      }

  /**
   * The body explains three things: the order is cleared only once the new pairing succeeds, it
   * may already have reached the previous cashier, and it stays saved if pairing fails.
   */
  internal val body: @Composable () -> Unit = {
        Text(text = tr(text = "عند نجاح الاقتران الجديد سيتم مسح الطلب الحالي من هذا الجهاز. قد يكون وصل إلى الكاشير السابق؛ تحقق منه لتجنب تكراره. إذا فشل الربط يبقى الطلب محفوظًا."))
      }
}
