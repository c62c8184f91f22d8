/*
 * Renders the menu cart as a full-height dialog where a customer or staff member reviews cart
 * lines, adjusts quantities and submits the order. Cart quantities and the total come in from the
 * caller, and every edit goes back out through callbacks. The dialog itself keeps only the table,
 * service type and staff payment-claim fields. When locked, an earlier submission is pending:
 * editing is disabled, and the table, notes and payment claim are read from the client's stored
 * pending JSON. The send button always reports a payment claim first and then calls send with the
 * table, notes and service type.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.math.BigDecimal
import org.json.JSONObject
import sa.zalmetra.shared.MenuOrderNotes
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

/**
 * cart maps product ids to quantities, and products maps the same ids to their JSON. The total is
 * in hundredths of the currency unit, as moneyText shows. The defaulted parameters switch on the
 * staff-only parts (internalMode) and the order-notes field (allowNotes).
 */
@Composable
fun MenuCartDialog(
    client: MenuClient,
    products: Map<String, JSONObject>,
    cart: Map<String, Int>,
    total: Long,
    locked: Boolean,
    sending: Boolean,
    message: String,
    changeQuantity: (String, Int) -> Unit,
    close: () -> Unit,
    send: (String, String, String) -> Unit,
    editOptions: (String) -> Unit = {},
    internalMode: Boolean = false,
    diningLocations: List<String> = emptyList(),
    serviceTypesJson: String = "",
    onPaymentClaim: (JSONObject) -> Unit = {},
    allowNotes: Boolean = false,
    notes: String = "",
    changeNotes: (String) -> Unit = {}
) {
    var tableName by rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps these fields across configuration changes; a customer-mode send
    // always uses TAKEAWAY whatever this holds.
    var serviceType by rememberSaveable { mutableStateOf("TAKEAWAY") }
    var collected by rememberSaveable { mutableStateOf(false) }
    var paymentMethod by rememberSaveable { mutableStateOf("CARD") }
    var reference by rememberSaveable { mutableStateOf("") }
    // The pending order is re-read from the client on each recomposition while locked; a null or
    // malformed string makes runCatching yield null, hiding the table, notes and claim lines.
    val pending = if (locked) runCatching { JSONObject(client.pending.orEmpty()) }.getOrNull() else null
    val claim = pending?.optJSONObject("paymentClaim")
    // While locked, the stored claim decides; otherwise only a staff user who ticked the checkbox
    // counts as collected.
    val paymentCollected = if (locked) claim?.optBoolean("collected") == true else internalMode && collected
    val scrollState = rememberScrollState()
    // Turning off the platform default width lets the Surface below choose its own width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The panel is capped at 720 by 760 dp and takes 94 percent of the height. The
        // safe-drawing and IME padding keep it clear of system bars and the keyboard.
        Surface(modifier = Modifier.widthIn(max = 720.dp).heightIn(max = 760.dp).fillMaxWidth().fillMaxHeight(0.94f).menuActivity().safeDrawingPadding().imePadding(), shape = RoundedCornerShape(20.dp)) {
            Column(modifier = Modifier.fillMaxSize().testTag("customer-cart-panel").menuPaper(LocalMenuDesign.current, MaterialTheme.colorScheme.primary).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(tr("سلتك"), color = MaterialTheme.colorScheme.primary, style = if (LocalMenuDesign.current.isConcept()) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium)
                        // The count is the sum of quantities, not of lines: a cart of {a: 2, b: 3}
                        // shows 5.
                        if (!locked) Text(tr("{0} قطعة • راجع طلبك قبل الإرسال", cart.values.sum()))
                    }
                    FilledTonalButton(onClick = close, enabled = !sending) { Text(tr("إغلاق")) }
                }
                // Only this weighted middle column scrolls, so the header above and the notes,
                // total and send button below stay fixed.
                Column(modifier = Modifier.weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (locked) {
                    Text(tr("الطلب ينتظر تأكيد الاستلام. إعادة المحاولة لا تكرر الطلب."), color = MaterialTheme.colorScheme.error)
                    // Table and notes are shown from the pending JSON, so they reflect what was
                    // submitted rather than the current editable state.
                    pending?.optString("table")?.takeIf(String::isNotBlank)?.let { Text(tr("الطاولة / اسم الطلب") + ": $it", style = MaterialTheme.typography.bodySmall) }
                    pending?.optString("notes")?.takeIf(String::isNotBlank)?.let { Text(tr("ملاحظات الطلب") + ": $it", style = MaterialTheme.typography.bodySmall) }
                }
                // paymentCollected can only be true while locked if claim was non-null, so the
                // non-null assertion on claim holds here.
                if (locked && paymentCollected) Text(tr("تحصيل مسجل بواسطة الموظف • بانتظار اعتماد الكاشير") + " • " + moneyText(claim!!.optLong("amount")), color = MaterialTheme.colorScheme.primary)
                if (cart.isEmpty()) Text(tr("السلة فارغة • ارجع للمنيو واختر منتجاتك"))
                // Lines are drawn in the cart map's iteration order; an id missing from products
                // still gets a card with a fallback name, but no price, photo or options.
                cart.forEach { (productId, quantity) ->
                    val product = products[productId]
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth().testTag("customer-cart-line-$productId"),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = if (LocalMenuDesign.current.isConcept()) MaterialTheme.colorScheme.surfaceContainerLowest else MaterialTheme.colorScheme.surface
                        )
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (product != null && !locked) ProductPhoto(client, product, 0, Modifier.size(68.dp))
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                                    Text(product?.let { displayName(it) } ?: tr("صنف غير متاح"), style = MaterialTheme.typography.titleMedium)
                                    // The unit price is menuLineTotal for quantity 1, so it uses
                                    // the same pricing as the line total below.
                                    if (product != null) Text(tr("سعر الوحدة: {0}", moneyText(menuLineTotal(product, 1))))
                                    // Choice notes stored on the product are shown only in the
                                    // locked view.
                                    if (locked && product != null) product.optString("choiceNotes").takeIf(String::isNotBlank)?.let { Text(it) }
                                    if (product != null) {
                                        // The ids from ProductOptions.keyIds for this cart key are
                                        // matched against every option choice of the product. Only
                                        // matching choices are listed with their surcharges.
                                        val selectedKeyIds = ProductOptions.keyIds(productId).toSet()
                                        val selectedChoices = optionsOf(product).flatMap { it.choices }.filter { it.id in selectedKeyIds }
                                        if (selectedChoices.isNotEmpty()) {
                                            // The base price appears only when at least one choice
                                            // matched, next to the per-choice surcharges.
                                            val base = product.optLong("originalBasePrice")
                                            Text(tr("السعر الأساسي: {0}", moneyText(base)), style = MaterialTheme.typography.bodySmall)
                                            Text(selectedChoices.joinToString(" • ") { "${it.label} +${moneyText(it.price)}" }, style = MaterialTheme.typography.bodySmall)
                                        }
                                    }
                                }
                                // Removal sends quantity 0 through the same changeQuantity
                                // callback as the plus and minus buttons.
                                TextButton(onClick = { changeQuantity(productId, 0) }, enabled = !locked && !sending, modifier = Modifier.testTag("cart-delete-$productId")) { Text(tr("إزالة")) }
                            }
                            // The edit button shows only for products with options; the caller
                            // handles it through editOptions with the cart key.
                            if (product != null && optionsOf(product).isNotEmpty()) TextButton(onClick = { editOptions(productId) }, enabled = !locked && !sending) { Text(tr("تعديل الخيارات")) }
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Minus passes quantity - 1, so from 1 it sends 0, the same value
                                // as removal.
                                OutlinedButton(onClick = { changeQuantity(productId, quantity - 1) }, enabled = !locked && !sending, modifier = Modifier.testTag("cart-minus-$productId")) { Text("-") }
                                Text(quantity.toString(), style = MaterialTheme.typography.titleLarge)
                                // Plus is disabled at 99, so the button never requests more than
                                // 99.
                                OutlinedButton(onClick = { changeQuantity(productId, quantity + 1) }, enabled = !locked && !sending && quantity < 99, modifier = Modifier.testTag("cart-plus-$productId")) { Text("+") }
                                Spacer(Modifier.weight(1f))
                                if (product != null) Text(moneyText(menuLineTotal(product, quantity)), modifier = Modifier.testTag("customer-line-total-$productId"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                }
                // The staff collection block appears only in internal mode on an editable cart.
                if (internalMode && !locked) {
                    Text(tr("تحصيل الموظف"), style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = collected, onCheckedChange = { collected = it }, enabled = !sending)
                        Text(tr("أؤكد استلام كامل المبلغ من العميل"))
                    }
                    if (collected) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Payment method codes are fixed to these three; the field starts as
                            // CARD.
                            listOf("CASH" to "نقدي", "CARD" to "شبكة", "TRANSFER" to "تحويل").forEach { (code, label) ->
                                SelectionChip(paymentMethod == code, { paymentMethod = code }, { Text(tr(label)) }, enabled = !sending)
                            }
                        }
                        // The collected amount shown is the caller's total, the same value later
                        // put into the claim.
                        Text(tr("المبلغ المحصل: {0}", moneyText(total)))
                        // The reference is cut to its first 80 characters on every edit.
                        OutlinedTextField(reference, { reference = it.take(80) }, modifier = Modifier.fillMaxWidth(), enabled = !sending, label = { Text(tr("المرجع")) })
                        Text(tr("هذا إقرار يدوي؛ يعتمد الكاشير الرئيسي المبلغ بعد المراجعة. لا يوجد اتصال بجهاز الشبكة."))
                    }
                }
                Text(message, style = MaterialTheme.typography.bodySmall)
                }
                // The notes field sits outside the scrolling column. Each edit is passed through
                // MenuOrderNotes.limit before reaching changeNotes, and the error state mirrors
                // MenuOrderNotes.valid.
                if (allowNotes && !locked) {
                    val notesInvalid = !MenuOrderNotes.valid(notes)
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { changeNotes(MenuOrderNotes.limit(it)) },
                        modifier = Modifier.fillMaxWidth().testTag("menu-order-notes"),
                        enabled = !sending,
                        label = { Text(tr("ملاحظات الطلب")) },
                        isError = notesInvalid,
                        maxLines = 3
                    )
                }
                // Service type chips list only the enabled entries parsed from serviceTypesJson.
                if (internalMode && !locked) LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(ServiceTypes.read(serviceTypesJson).filter { it.enabled }) { option ->
                        SelectionChip(serviceType == option.code, { serviceType = option.code }, { Text(tr(option.label)) }, enabled = !sending)
                    }
                }
                // The table picker appears only for DINE_IN with at least one location. The blank
                // tableName is the selected "no table" chip.
                if (internalMode && !locked && serviceType == "DINE_IN" && diningLocations.isNotEmpty()) {
                    Text(tr("اختيار الطاولة أو الغرفة"), style = MaterialTheme.typography.titleSmall)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            SelectionChip(tableName.isBlank(), { tableName = "" }, { Text(tr("بدون طاولة")) }, enabled = !sending)
                        }
                        items(diningLocations.size) { index ->
                            val location = diningLocations[index]
                            SelectionChip(tableName == location, { tableName = location }, { Text(location) }, enabled = !sending)
                        }
                    }
                }
                HorizontalDivider()
                // When locked, the total is shown only if every cart id is still present in
                // products.
                if (!locked || products.keys.containsAll(cart.keys)) Text(
                    tr("الإجمالي: {0}", moneyText(total)),
                    modifier = Modifier.testTag("customer-cart-total"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Sending needs no send in progress and some content (cart lines, or a locked
                // pending order). When notes are enabled on an editable cart, the notes must also
                // be valid.
                val sendEnabled = !sending && (locked || !allowNotes || MenuOrderNotes.valid(notes)) && (cart.isNotEmpty() || locked)
                // The claim is always reported before send, with collected false outside internal
                // mode. The table is sent only for DINE_IN, notes are trimmed only when allowed,
                // and non-internal orders are always TAKEAWAY.
                ScreenButton(
                    onClick = {
                        onPaymentClaim(
                            JSONObject()
                                .put("collected", internalMode && collected)
                                .put("method", paymentMethod)
                                .put("amount", total)
                                .put("reference", reference)
                        )
                        send(if (internalMode && serviceType == "DINE_IN") tableName else "", if (allowNotes) notes.trim() else "", if (internalMode) serviceType else "TAKEAWAY")
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(if (LocalMenuDesign.current.isConcept()) 52.dp else 60.dp).testTag("send-menu-order"),
                    enabled = sendEnabled,
                    colors = ButtonDefaults.buttonColors()
                ) {
                    // While sending, a spinner replaces the label; the locked label offers
                    // resending instead of a first send.
                    if (sending) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text(if (locked) tr("إعادة إرسال الطلب إلى الكاشير") else tr("إرسال الطلب إلى الكاشير"), style = MaterialTheme.typography.titleMedium)
                }
                // The footer status follows paymentCollected, so it changes as soon as a staff
                // user ticks the checkbox.
                Text(
                    tr(if (paymentCollected) "تحصيل مسجل بواسطة الموظف • بانتظار اعتماد الكاشير" else "الطلب غير مدفوع • يُراجع ويسدد لدى الكاشير"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
/**
 * The amount is treated as hundredths with scale 2: 1250 becomes "12.50" and -5 becomes "-0.05",
 * followed by a fixed currency sign.
 */
private fun moneyText(amount: Long): String = BigDecimal.valueOf(amount, 2).toPlainString() + " \u20c1"
