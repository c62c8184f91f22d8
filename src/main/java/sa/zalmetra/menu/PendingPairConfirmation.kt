/*
 * Asks whether to pair again and clear the unconfirmed order: confirm calls confirm, while Cancel
 * or dismissing the dialog calls cancel.
 */
package sa.zalmetra.menu

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun PendingPairConfirmation(cancel: () -> Unit, confirm: () -> Unit) {
    // Dismissing outside the buttons runs the same cancel callback, and each element carries a
    // test tag for UI tests.
    AlertDialog(onDismissRequest = cancel, confirmButton = {
        TextButton(confirm, Modifier.testTag("confirm-replace-pending-pair")) { ComposableSingletonsPendingPairConfirmation.confirmLabel(this) }
    }, modifier = Modifier.testTag("replace-pending-pair-confirmation"), dismissButton = {
        TextButton(cancel, Modifier.testTag("cancel-replace-pending-pair")) { ComposableSingletonsPendingPairConfirmation.cancelLabel(this) }
    }, title = {
        ComposableSingletonsPendingPairConfirmation.title()
    }, text = {
        ComposableSingletonsPendingPairConfirmation.body()
    })
}
