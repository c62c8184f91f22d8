/*
 * Renders a translated notice about store updates and a button whose click passes the current
 * context to DistributionUpdates.openStore.
 */
package sa.zalmetra.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun PlayUpdatesControl(context: Context) {
    Text(
        tr("التحديثات متاحة عبر Google Play"),
    )
    TextButton(onClick = { DistributionUpdates.openStore(context) }) {
        Text(tr("Google Play"))
    }
}

object DistributionUpdates {
    fun openStore(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
