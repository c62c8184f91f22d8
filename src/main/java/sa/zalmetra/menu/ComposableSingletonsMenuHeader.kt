/*
 * Keeps the menu header's fixed composable content as shared lambda values, so each piece is built
 * once and reused on every composition. Its texts and icon descriptions go through tr, except the
 * language label, which is chosen from AppLanguage.english.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

internal object ComposableSingletonsMenuHeader {
  /**
   * Draws nothing when invoked.
   */
  internal val emptyContent: @Composable () -> Unit = {
    }

  /**
   * Shows the language that is not active. When AppLanguage.english is true it shows the Arabic
   * name, otherwise EN. It skips tr, so it always stays in its own script.
   */
  internal val languageToggleLabel: @Composable RowScope.() -> Unit = {
        Text(text = (if (AppLanguage.english) "عربي" else "EN"))
      }

  /**
   * The refresh icon is fixed at 22 dp, while the menu icon below keeps Icon's default size.
   */
  internal val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = tr(text = "تحديث"),
            modifier = Modifier.size(size = 22.dp))
      }

  internal val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Menu, contentDescription = tr(text = "القائمة"))
      }

  internal val searchItemLabel: @Composable () -> Unit = {
        Text(text = tr(text = "بحث عن صنف"))
      }

  internal val orderNotesLabel: @Composable () -> Unit = {
        Text(text = tr(text = "ملاحظات الطلب"))
      }

  internal val connectionSettingsLabel: @Composable () -> Unit = {
        Text(text = tr(text = "إعدادات الاتصال"))
      }
}
