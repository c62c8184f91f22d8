/*
 * The rules the menu's pieces hold for the jobs on them: a cart resolved to priced lines (options,
 * offer, tax, unusable keys left out) and their totals, category names' language fallbacks,
 * product names in both languages and the concept grid's column bounds.
 */
package sa.zalmetra.menu

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.MenuDesign

/**
 * Runs on the Android runner because the language test needs an application Context for
 * AppLanguage.
 */
@RunWith(AndroidJUnit4::class)
class MenuPiecesTest {
    @Test
    fun cartResolvesToPricedLinesAndDropsUnusableKeys() {
        // The list price 1000 excludes tax, and a taxRate of 1500 works as 15% in the trace below.
        // Size is required and large adds 300. The AMOUNT offer of 100 runs from 0 to
        // Long.MAX_VALUE, so it is live whenever the test runs.
        val latte = JSONObject().put("id", "latte").put("name", "لاتيه").put("price", 1000)
            .put("includesTax", false).put("taxRate", 1500)
            .put("options", JSONArray("""[{"id":"size","label":"الحجم","required":true,"choices":[{"id":"small","label":"صغير"},{"id":"large","label":"كبير","price":300}]}]"""))
            .put("offers", JSONArray().put(JSONObject().put("id", "o").put("name", "o").put("starts", 0).put("ends", Long.MAX_VALUE).put("kind", "AMOUNT").put("value", 100)))
        // With no options, offers or taxRate, the tea line keeps its list price of 500.
        val tea = JSONObject().put("id", "tea").put("name", "شاي").put("price", 500)
        // A key is a product id, then ~ and choice ids. latte~gold, the bare latte and ghost are
        // the three keys that must drop out.
        val cart = mapOf("latte~large" to 3, "latte~gold" to 1, "latte" to 1, "ghost" to 1, "tea" to 2)
        val lines = resolveMenuCart(listOf(latte, tea), cart)
        // Unknown choice, a required group left empty and an unknown product are all left out.
        assertEquals(setOf("latte~large", "tea"), lines.keys)
        // (1000 list + 300 large - 100 offer) = 1200, plus 15% tax 180.
        val large = lines.getValue("latte~large")
        assertEquals(1380L, large.getLong("price"))
        assertTrue(large.getBoolean("onOffer"))
        // The total is the line price times the quantity: 1380 x 3 = 4140.
        assertEquals(4140L, menuLineTotal(large, 3))
        assertEquals(1000L, menuLineTotal(lines.getValue("tea"), 2))
        // Long.MAX_VALUE times 2 must throw rather than wrap to a negative total.
        assertThrows(ArithmeticException::class.java) { menuLineTotal(JSONObject().put("price", Long.MAX_VALUE), 2) }
    }

    @Test
    fun categoryNameFallsBackFromLanguageToArabicEnglishThenCode() {
        val names = """{"ar":"مشروبات","en":"Drinks","fr":"Boissons"}"""
        // The order tried is the asked language, then ar, then en, then the code. Here fr is found
        // directly, and de falls back to ar.
        assertEquals("Boissons", localizedCategoryName(names, "hot", "fr"))
        assertEquals("مشروبات", localizedCategoryName(names, "hot", "de"))
        // A blank value counts as missing, so en is used.
        assertEquals("Drinks", localizedCategoryName("""{"ar":" ","en":"Drinks"}""", "hot", "de"))
        assertEquals("hot", localizedCategoryName("""{"tr":"İçecek"}""", "hot", "de"))
        // A plain string that is not a JSON object is used as the name itself, and an empty one
        // gives the code.
        assertEquals("Cold drinks", localizedCategoryName("Cold drinks", "cold", "en"))
        assertEquals("cold", localizedCategoryName("", "cold", "en"))
    }

    @Test
    fun productNameFollowsLanguage() {
        val product = JSONObject().put("name", "لاتيه").put("nameEn", "Latte")
        val unnamed = JSONObject().put("name", "لاتيه").put("nameEn", "")
        // This holds only while the app starts in Arabic.
        assertEquals("لاتيه", displayName(product))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        AppLanguage.toggle(context)
        try {
            assertEquals("Latte", displayName(product))
            // An empty nameEn falls back to the Arabic name.
            assertEquals("لاتيه", displayName(unnamed))
        } finally {
            // displayName reads the language without a Context, so toggling back here keeps the
            // change from reaching other tests.
            AppLanguage.toggle(context)
        }
    }

    @Test
    fun conceptColumnsStayWithinBounds() {
        // TERRA moves from one column to two between widths 879 and 880.
        assertEquals(1, conceptColumns(MenuDesign.TERRA, 879f, 600f))
        assertEquals(2, conceptColumns(MenuDesign.TERRA_NIGHT, 880f, 600f))
        // SAGE keeps two columns even at width 300.
        assertEquals(2, conceptColumns(MenuDesign.SAGE, 300f, 600f))
        // (700 - 20) / (278 + 12) is about 2.3, rounded up.
        assertEquals(3, conceptColumns(MenuDesign.SAGE, 700f, 600f))
        // A width of 3000 is held at four columns.
        assertEquals(4, conceptColumns(MenuDesign.COBALT, 3000f, 600f))
    }
}
