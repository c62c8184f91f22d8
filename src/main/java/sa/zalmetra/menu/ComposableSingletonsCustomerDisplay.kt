/*
 * Holds two fixed pieces of Compose content as stored lambda values, so each is built once and
 * reused wherever it is passed as a slot: a back-arrow "continue browsing" row, and a waiting
 * message shown while the cashier has added no items.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.shared.tr

internal object ComposableSingletonsCustomerDisplay {
  /**
   * The RowScope receiver fits Row-based slots such as button content; the icon has no content
   * description, so the text serves as the spoken label.
   */
  internal val continueBrowsingLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(tr("متابعة التصفح"))
  }
  /**
   * The LazyItemScope receiver lets it be passed straight to a lazy list item slot.
   */
  internal val waitingForItemsText: @Composable LazyItemScope.() -> Unit = {
    Text(text = tr("بانتظار إضافة أصناف من الكاشير"), modifier = Modifier.padding(
      vertical = 20.dp,
    ), style = MaterialTheme.typography.bodyLarge)
  }
}
