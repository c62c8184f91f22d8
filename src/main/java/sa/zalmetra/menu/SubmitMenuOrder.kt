/*
 * Sends a menu order through MenuClient on the IO dispatcher and writes the outcome into Compose
 * state holders. Success empties the cart, notes and search and stores a display number plus the
 * full id to track. Failure reloads any locally saved pending order. The other helpers pass board,
 * control-state and reset calls to the client.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.shared.tr

internal suspend fun submitMenuOrder(
    client: MenuClient,
    body: String,
    summary: JSONObject,
    cart: MutableState<Map<String, Int>>,
    cartNotes: MutableState<String>,
    menuQuery: MutableState<String>,
    pending: MutableState<String?>,
    showCart: MutableState<Boolean>,
    sentOrder: MutableState<String?>,
    trackedOrder: MutableState<String>,
    noticeStatus: MutableState<String>,
    notice: MutableState<Pair<String, String>?>,
    status: MutableState<String>,
    sending: MutableState<Boolean>
) {
    // Any exception from send goes to onFailure instead of propagating, so the code after the
    // chain still runs.
    runCatching { withContext(Dispatchers.IO) { client.send(body, summary) } }
        .onSuccess {
            cart.value = emptyMap()
            cartNotes.value = ""
            menuQuery.value = ""
            pending.value = null
            showCart.value = false
            // Prefer the receipt number; otherwise show the start of the order id.
            val receipt = it.optInt("receiptNumber").takeIf { value -> value > 0 }?.toString()
            // For example, a missing or zero receiptNumber makes optInt return 0, takeIf turns
            // that into null, and the first eight characters of the id are shown.
            sentOrder.value = receipt ?: it.getString("id").take(8)
            trackedOrder.value = it.getString("id")
            noticeStatus.value = ""
            notice.value = (sentOrder.value ?: "") to tr("تم إرسال طلبك • بانتظار الكاشير")
            status.value = tr("تم إرسال الطلب للكاشير • بانتظار الموظف")
        }
        .onFailure {
            pending.value = client.pending
            // A non-null pending order means the unconfirmed order is still stored, so the user is
            // told to resend that same order.
            status.value = if (pending.value != null) {
                tr("طلبك محفوظ على هذا الجهاز. لم يتأكد استلام الكاشير؛ أعد إرسال الطلب نفسه عند عودة الاتصال.")
            } else {
                it.message ?: tr("لم يتأكد الاستلام؛ أعد المحاولة")
            }
        }
    // Runs after either branch, so the sending flag is cleared on success and failure alike.
    sending.value = false
}

internal suspend fun markBoard(client: MenuClient, row: JSONObject, next: String) {
    client.boardSet(row.getString("id"), next)
}

internal suspend fun fetchControlState(client: MenuClient): JSONObject {
    return client.controlState()
}

internal suspend fun setBoard(client: MenuClient, id: String, next: String) {
    client.boardSet(id, next)
}

internal suspend fun clearPendingAndRecordReset(
    client: MenuClient,
    version: Long,
    resetResult: String
) {
    client.pending = null
    client.recordReset(version, resetResult)
}

internal suspend fun acknowledgeReset(
    client: MenuClient,
    version: Long,
    displayRequest: String?,
    displayResult: String?,
    resetResult: String
) {
    // displayRequest must be non-null here, because the !! throws otherwise.
    client.acknowledgeReset(version, displayRequest!!, displayResult.orEmpty(), resetResult)
}
