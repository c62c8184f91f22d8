/*
 * Keeps each update-dialog text slot as a single shared composable lambda, so recomposition reuses
 * one instance rather than building a new one. Every lambda shows its literal through tr inside a
 * Text. RowScope receivers fit button content slots, and the plain lambdas fit title slots.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

object ComposableSingletonsCompanionUpdatesUi {
    /**
     * Draws nothing, for a slot that requires content but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(tr("تحديث الآن"))
    }

    internal val rejectUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(tr("رفض التحديث"))
    }

    internal val newUpdateAvailableTitle: @Composable () -> Unit = {
        Text(tr("تحديث جديد متاح"))
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(tr("لاحقًا"))
    }

    internal val updateAppTitle: @Composable () -> Unit = {
        Text(tr("تحديث البرنامج"))
    }

    internal val searchUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(tr("البحث عن تحديث الآن"))
    }

    internal val downloadAndCheckLabel: @Composable RowScope.() -> Unit = {
        Text(tr("تنزيل وفحص التحديث"))
    }

    internal val startInstallLabel: @Composable RowScope.() -> Unit = {
        Text(tr("بدء التثبيت بموافقتك"))
    }

    /**
     * Shows the same literal as updateAppTitle, but its RowScope receiver makes it fit button
     * content rather than a title slot.
     */
    internal val updateAppOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text(tr("تحديث البرنامج"))
    }
}
