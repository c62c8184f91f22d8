/*
 * Stores reusable content for a cart dialog. Button rows cover going back, deleting, editing
 * options and stepping a count. Three receiverless lambdas supply text for a payment reference,
 * order notes and an unselected choice.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.shared.tr

internal object ComposableSingletonsMenuCartDialog {
  internal val `lambda$-324678360`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(tr("متابعة التصفح"))
  }
  /**
   * Delete is tinted with the theme's error color to set it apart as destructive.
   */
  internal val `lambda$-389498046`: @Composable RowScope.() -> Unit = {
    Text(tr("حذف"), color = MaterialTheme.colorScheme.error)
  }
  internal val `lambda$1211207723`: @Composable RowScope.() -> Unit = {
    Text(tr("تعديل الخيارات"))
  }
  internal val `lambda$379657622`: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }
  internal val `lambda$996909375`: @Composable RowScope.() -> Unit = {
    Text("+")
  }
  /**
   * These last three take no receiver, so they fit slots typed as plain composables, such as a
   * field label.
   */
  internal val `lambda$1586887999`: @Composable () -> Unit = {
    Text(tr("مرجع عملية الدفع • اختياري"))
  }
  internal val `lambda$1821002697`: @Composable () -> Unit = {
    Text(tr("ملاحظات الطلب"))
  }
  internal val `lambda$350308697`: @Composable () -> Unit = {
    Text(tr("بدون تحديد"))
  }
}
