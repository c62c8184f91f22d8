/*
 * Runs MainActivity against a Cashier from the stubs package, started with port 0 for each test
 * and serving a temporary copy of stubs/catalog.json. Most tests pair through the pair dialog's
 * fields and wait until the espresso add button shows. They then act through test tags and visible
 * Arabic or English text. Each test checks either the screen or what the cashier recorded, such as
 * its orders or last acknowledgement. Cashier settings are set before pairing when the first
 * replies must carry them, and after pairing when the test watches the screen follow a change.
 */
package sa.zalmetra.menu

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.view.WindowManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import sa.zalmetra.stubs.Cashier
import sa.zalmetra.stubs.DisplayLine

/**
 * The qualifiers fix one 1280dp by 800dp landscape mdpi window, so every run lays the screens out
 * at the same size.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MenuAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A copy is made for each test instance, so a test that marks a product unavailable never
     * changes stubs/catalog.json; the source path is resolved against the working directory.
     */
    private val catalog = File.createTempFile("catalog", ".json").apply { writeText(File("stubs/catalog.json").readText()) }
    /**
     * Started when the test instance is built, before any test body runs; the port actually used
     * is read back later as cashier.port.
     */
    private val cashier = Cashier.start(0, catalog = catalog.path)

    @After
    fun stopCashier() {
        // Runs after every test, including those that already stopped this cashier, which then get
        // a second stop call.
        cashier.stop()
        catalog.delete()
    }

    /**
     * Counts matches in the unmerged tree instead of asserting one node, so zero or several
     * matches never fail; that makes it usable inside waitFor conditions.
     */
    private fun SemanticsNodeInteractionsProvider.has(tag: String) = onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Substring match, so shows("10.80") finds the price inside longer text, and shows("رقم الطلب:
     * 1") would also match a longer number starting with 1.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * rule.waitUntil throws when the condition is still false after 20 seconds, which fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    /**
     * The defaults reach the running cashier over loopback; performTextReplacement overwrites
     * whatever an earlier attempt left in the fields.
     */
    private fun pair(host: String = "127.0.0.1:${cashier.port}", code: String = cashier.code) {
        rule.onNodeWithTag("pair-ip").performTextReplacement(host)
        rule.onNodeWithTag("pair-code").performTextReplacement(code)
        rule.onNodeWithTag("pair-confirm").performClick()
    }

    private fun pairAndWaitForMenu() {
        pair()
        // The espresso add button appearing marks that pairing worked and the catalog was drawn.
        waitFor { rule.has("menu-add-espresso") }
    }

    /**
     * Scrolls the grid to each button before clicking it, so products further down are reachable;
     * a repeated id adds that product again.
     */
    private fun addToCart(vararg ids: String) = ids.forEach {
        rule.onNodeWithTag("menu-grid").performScrollToNode(hasTestTag("menu-add-$it"))
        rule.onNodeWithTag("menu-add-$it").performClick()
    }

    /**
     * Callers wait on the cashier or the screen afterwards, since sending finishes only later.
     */
    private fun sendCart() {
        rule.onNodeWithTag("open-cart").performClick()
        rule.onNodeWithTag("send-menu-order").performClick()
    }

    @Test
    fun pairsWithTheCashierAndShowsItsCatalog() {
        pairAndWaitForMenu()
        // The shop name can appear in several nodes, so only the first one is checked.
        rule.onAllNodesWithTag("menu-shop-name", true)[0].assertExists()
        assertTrue(shows("مقهى التجربة"))
        rule.onNodeWithTag("menu-grid").performScrollToNode(hasTestTag("menu-add-iced-tea"))
        rule.onNodeWithText("عرض", useUnmergedTree = true).assertExists()
        assertTrue(shows("10.80"))
        rule.onNodeWithTag("menu-connection").performClick()
        rule.onNodeWithTag("pair-host").assertExists()
        rule.onNodeWithTag("keep-screen-on").performClick()
        rule.waitForIdle()
        // The keep-screen-on bit is masked out of the window flags; waitForIdle lets the toggle
        // reach the window first.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithTag("forget").performClick()
        // Forgetting the pairing brings back the code field and removes the connected-host row.
        rule.onNodeWithTag("pair-code").assertExists()
        rule.onNodeWithTag("pair-host").assertDoesNotExist()
    }

    @Test
    fun pairingRefusalsShowInTheDialog() {
        // Each triple is the host, the code and the expected message: an address outside the local
        // network, a five-digit code, and a wrong ten-digit code.
        val refusals = listOf(
            Triple("198.51.100.7", cashier.code, "الربط متاح داخل الشبكة المحلية فقط"),
            Triple("127.0.0.1:${cashier.port}", "12345", "أدخل رمز الربط المكون من 10 أرقام"),
            Triple("127.0.0.1:${cashier.port}", cashier.code.reversed().let { if (it == cashier.code) "0000000001" else it }, "رمز الربط أو هوية الكاشير غير صحيحة"),
        )
        // All attempts go through the same dialog, each one starting after the previous error is
        // shown.
        refusals.forEach { (host, code, message) ->
            pair(host, code)
            waitFor { rule.has("pair-error") }
            rule.onNodeWithTag("pair-error").assertExists()
            assertTrue(message, shows(message))
        }
        cashier.stop()
        pair()
        // With the cashier stopped, the right code must still fail, but not with the wrong-code
        // message.
        waitFor { rule.has("pair-error") && !shows("رمز الربط أو هوية الكاشير غير صحيحة") }
    }

    @Test
    fun ordersReachTheCashierWithLinesAndTotal() {
        pairAndWaitForMenu()
        // Espresso twice and lemon-mint once give two lines, with espresso at quantity 2.
        addToCart("espresso", "espresso", "lemon-mint")
        sendCart()
        waitFor { shows("رقم الطلب: 1") }
        val order = cashier.orders.single()
        val lines = order.getJSONArray("lines")
        assertEquals(2, lines.length())
        val byProduct = List(lines.length()) { lines.getJSONObject(it) }.associateBy { it.getString("product") }
        assertEquals(2, byProduct.getValue("espresso").getInt("quantity"))
        // lemon-mint is tax-exclusive: 10.00 plus 15% tax
        assertEquals(1150L, byProduct.getValue("lemon-mint").getLong("price"))
        // Taking lemon-mint's 1150 from 2950 leaves 1800 for the two espressos, so 900 each.
        assertEquals(2950L, order.getLong("total"))
        rule.onNodeWithText("حسناً").performClick()
        rule.onNodeWithText("متابعة طلبي").performClick()
        rule.onNodeWithTag("follow-order").assertExists()
        // Order number 1 must appear as text somewhere inside the follow-order view.
        waitFor { rule.onAllNodes(hasText("1") and hasAnyAncestor(hasTestTag("follow-order")), true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun productWithOptionsIsAddedWithItsChoices() {
        pairAndWaitForMenu()
        // The latte's add button opens the detail sheet instead of adding the product straight
        // away.
        rule.onNodeWithTag("menu-add-latte").performClick()
        rule.onNodeWithTag("product-detail").assertExists()
        rule.onNodeWithText("كبير", substring = true).performClick()
        rule.onNodeWithTag("detail-add").performClick()
        sendCart()
        waitFor { cashier.orders.isNotEmpty() }
        val line = cashier.orders.single().getJSONArray("lines").getJSONObject(0)
        // The choice is sent by its id, large, although the label clicked was كبير.
        assertEquals("large", line.getJSONArray("choices").getString(0))
        assertEquals(1800L, line.getLong("price"))
    }

    @Test
    fun staffModeSendsServiceTypeAndTable() {
        // Set before pairing so the first replies already carry INTERNAL mode.
        cashier.mode = "INTERNAL"
        pairAndWaitForMenu()
        waitFor { rule.onAllNodesWithContentDescription("متصل بالكاشير").fetchSemanticsNodes().isNotEmpty() }
        addToCart("espresso")
        rule.onNodeWithTag("open-cart").performClick()
        // محلي matches the DINE_IN code checked below, and T2 is the table sent with the order.
        rule.onNodeWithText("محلي").performClick()
        rule.onNodeWithText("T2").performClick()
        rule.onNodeWithTag("send-menu-order").performClick()
        waitFor { cashier.orders.isNotEmpty() }
        val order = cashier.orders.single()
        assertEquals("DINE_IN", order.getString("serviceType"))
        assertEquals("T2", order.getString("table"))
    }

    @Test
    fun conceptDesignFromTheCashierDrawsTheConceptCatalogue() {
        cashier.menuDesign = "SAGE"
        pairAndWaitForMenu()
        // The espresso button alone does not show which layout drew it, so the design's own tag is
        // awaited.
        waitFor { rule.has("concept-menu-SAGE") }
        rule.onNodeWithTag("menu-add-espresso").performClick()
        rule.onNodeWithTag("open-cart").performClick()
        // The cart line shows that an add from the concept catalogue reaches the cart.
        rule.onNodeWithTag("customer-cart-line-espresso").assertExists()
    }

    @Test
    fun searchFiltersTheProducts() {
        cashier.searchAllowed = true
        pairAndWaitForMenu()
        // Search sits behind the allowed-actions menu and is offered here because searchAllowed
        // was set before pairing.
        rule.onNodeWithTag("menu-allowed-actions").performClick()
        rule.onNodeWithTag("menu-search-action").performClick()
        rule.onNodeWithTag("menu-search").performTextInput("كرواسون")
        // Typing كرواسون must remove espresso while croissant's add button stays.
        waitFor { !rule.has("menu-add-espresso") }
        assertTrue(rule.has("menu-add-croissant"))
    }

    @Test
    fun rejectedOrderShowsTheCashiersReason() {
        pairAndWaitForMenu()
        addToCart("croissant")
        // The croissant runs out at the cashier after it went into the cart.
        val data = JSONObject(catalog.readText())
        val products = data.getJSONArray("products")
        List(products.length()) { products.getJSONObject(it) }.single { it.getString("id") == "croissant" }.put("available", false)
        // Only the temporary copy is rewritten; the cart still holds the croissant added earlier.
        catalog.writeText(data.toString())
        sendCart()
        waitFor { shows("product croissant is unavailable") }
        // The cashier's refusal text is shown, no order is recorded, and the send button keeps its
        // first-send label.
        assertTrue(cashier.orders.isEmpty())
        rule.onNodeWithText("إرسال الطلب إلى الكاشير").assertExists()
    }

    @Test
    fun failedSendStaysPendingUntilPairingAgainDiscardsIt() {
        pairAndWaitForMenu()
        addToCart("espresso")
        cashier.stop()
        sendCart()
        // The cashier is gone: the order stays pending and the cart is locked for a resend.
        waitFor { shows("طلبك محفوظ على هذا الجهاز") }
        rule.onNodeWithText("إعادة إرسال الطلب إلى الكاشير").assertExists()
        rule.onNodeWithText("إغلاق").performClick()
        // A second cashier with its own port and code; finally stops it even when an assertion
        // fails.
        val other = Cashier.start(0, catalog = catalog.path)
        try {
            rule.onNodeWithTag("menu-connection").performClick()
            rule.onNodeWithText("إعادة الاقتران برمز جديد").performClick()
            pair("127.0.0.1:${other.port}", other.code)
            // Pairing while an order is pending asks for confirmation before that order is
            // dropped.
            rule.onNodeWithTag("confirm-replace-pending-pair").performClick()
            waitFor { rule.has("menu-add-espresso") && !rule.has("pair-ip") }
            rule.onNodeWithTag("open-cart").performClick()
            assertTrue(shows("السلة فارغة"))
        } finally { other.stop() }
    }

    @Test
    fun controlStateDrivesModeResetAndConnection() {
        pairAndWaitForMenu()
        addToCart("espresso")
        cashier.reset = 5
        // Setting the reset counter to 5 must come back in the acknowledgement before the cart is
        // expected to empty.
        waitFor { cashier.lastAck?.optLong("reset") == 5L }
        waitFor { !rule.has("customer-cart-line-espresso") }
        rule.onNodeWithTag("open-cart").performClick()
        assertTrue(shows("السلة فارغة"))
        rule.onNodeWithText("إغلاق").performClick()
        cashier.stop()
        // Stopping the cashier must switch the connection icon, found by its content description,
        // to disconnected.
        waitFor { rule.onAllNodesWithContentDescription("الكاشير غير متصل").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun statusBoardShowsTicketsAndStaffMarksThemReady() {
        pairAndWaitForMenu()
        addToCart("croissant")
        sendCart()
        waitFor { cashier.orders.isNotEmpty() }
        // The switch to STATUS mode happens only after the order is recorded, so ticket 1 exists
        // on the board.
        cashier.mode = "STATUS"
        waitFor { rule.has("board-ready-1") }
        rule.onNodeWithTag("board-ready-1").performClick()
        // Marking ticket 1 ready replaces its ready button with a delivered one.
        waitFor { rule.has("board-delivered-1") }
    }

    @Test
    fun customerDisplayShowsTheCashiersCart() {
        cashier.displayActive = true
        // The cashier's own cart line, with quantity 2 and 1800, is what the customer display must
        // show.
        cashier.displayLines = listOf(DisplayLine("قهوة اليوم", 2, 1800))
        pairAndWaitForMenu()
        rule.onNodeWithTag("open-cashier-cart").performClick()
        waitFor { shows("قهوة اليوم") }
        rule.onNodeWithTag("customer-display").assertExists()
    }

    @Test
    fun languageToggleSwitchesToEnglish() {
        pairAndWaitForMenu()
        rule.onNodeWithText("EN").performClick()
        waitFor { shows("Espresso") }
        rule.onNodeWithTag("menu-add-latte").performClick()
        rule.onNodeWithTag("detail-add").assert(hasText("Add")).performClick()
        // Adding the latte with no size chosen raises ProductOptions.select's required-group
        // error, translated, with the group label الحجم left as it is.
        waitFor { shows("Option group الحجم needs a choice") }
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithTag("menu-connection").performClick()
        // The connection dialog's texts are translated too, including the host with the cashier's
        // port.
        listOf("Connected to 127.0.0.1:${cashier.port}", "Unpair", "Keep the screen on").forEach { assertTrue(it, shows(it)) }
        rule.onNodeWithTag("pair-cancel").performClick()
        rule.onNodeWithText("عربي").performClick()
        // Switching back must restore the Arabic product names.
        waitFor { shows("إسبريسو") }
    }

    @Test
    fun idleCustomerIsAskedAndNewCustomerEmptiesTheCart() {
        pairAndWaitForMenu()
        addToCart("espresso")
        // Moves the Compose clock forward 130 seconds, so the idle prompt appears without real
        // waiting.
        rule.mainClock.advanceTimeBy(130_000)
        waitFor { rule.has("new-customer") }
        rule.onNodeWithTag("new-customer").performClick()
        rule.onNodeWithTag("open-cart").performClick()
        // Confirming a new customer leaves the cart empty.
        assertTrue(shows("السلة فارغة"))
    }
}
