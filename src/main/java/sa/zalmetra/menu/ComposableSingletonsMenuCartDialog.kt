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
  internal val continueBrowsingLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(tr("متابعة التصفح"))
  }
  /**
   * Delete is tinted with the theme's error color to set it apart as destructive.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(tr("حذف"), color = MaterialTheme.colorScheme.error)
  }
  internal val editOptionsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("تعديل الخيارات"))
  }
  internal val decreaseLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }
  internal val increaseLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }
  /**
   * These last three take no receiver, so they fit slots typed as plain composables, such as a
   * field label.
   */
  internal val paymentReferenceHint: @Composable () -> Unit = {
    Text(tr("مرجع عملية الدفع • اختياري"))
  }
  internal val orderNotesHint: @Composable () -> Unit = {
    Text(tr("ملاحظات الطلب"))
  }
  internal val noSelectionText: @Composable () -> Unit = {
    Text(tr("بدون تحديد"))
  }
}
