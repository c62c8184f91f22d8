/*
 * Holds fixed composable lambdas for the cashier connection dialog, each showing a tr-translated
 * literal in a Text. The RowScope ones go into button content, and the others fill title or input
 * hint slots.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

object ComposableSingletonsConnectionDialog {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    internal val cashierIpTitle: @Composable () -> Unit = {
        Text(tr("عنوان IP للكاشير"))
    }

    internal val repairWithNewCodeLabel: @Composable RowScope.() -> Unit = {
        Text(tr("إعادة الاقتران برمز جديد"))
    }

    internal val linkCodeHint: @Composable () -> Unit = {
        Text(tr("رمز الربط • 10 أرقام"))
    }

    internal val cashierConnectionTitle: @Composable () -> Unit = {
        Text(tr("اتصال الكاشير"))
    }
}
