/*
 * Shows a confirmation dialog after an order is sent, with the order number in large bold type and
 * a follow-up message chosen by internal mode. The caller's close callback ends it from the
 * button, from an outside dismiss request or from the five-second timer.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun SentOrderDialog(number: String, internalMode: Boolean, close: () -> Unit) {
    // Reading close through rememberUpdatedState lets the timer call the newest callback the
    // caller passed, and the countdown does not restart when only the callback changes.
    val currentClose by rememberUpdatedState(close)
    // Closes the dialog on its own five seconds after it is shown for this order number.
    LaunchedEffect(number) { delay(5_000); currentClose() }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { ScreenButton(close) { Text(tr("حسناً")) } },
        title = { Text(tr("تم إرسال الطلب")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("sent-order-panel").menuPaper(LocalMenuDesign.current, MaterialTheme.colorScheme.primary),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The order number fills the {0} placeholder of the translated label.
                Text(tr("رقم الطلب: {0}", number), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                // Internal mode says the order and collection data went to the head cashier for
                // review; otherwise the customer is told to wait for staff review and pay at the
                // cashier.
                Text(
                    tr(
                        if (internalMode) {
                            "تم إرسال الطلب وبيانات التحصيل للمراجعة لدى الكاشير الرئيسي."
                        } else {
                            "طلبك بانتظار مراجعة الموظف. السداد عند الكاشير."
                        }
                    )
                )
            }
        }
    )
}
