/*
 * The rules the menu's jobs rest on: option selection, offer choice, tax-exclusive pricing, the
 * offer codec, translation placeholders, the pairing proof and the order-notes limit.
 */
package sa.zalmetra.shared

import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import sa.zalmetra.menu.selectedProduct

class SharedRulesTest {
    /**
     * Size is required, and extras allow at most two choices. Small carries no price, and every
     * other choice has one.
     */
    private val optionsJson = """[
        {"id":"size","label":"الحجم","required":true,"choices":[{"id":"small","label":"صغير"},{"id":"large","label":"كبير","price":300}]},
        {"id":"extras","label":"إضافات","maxChoices":2,"choices":[{"id":"shot","label":"شوت","price":200},{"id":"syrup","label":"شراب","price":100},{"id":"cream","label":"كريمة","price":50}]}
    ]"""

    @Test
    fun optionSelectionEnforcesGroupRules() {
        val groups = ProductOptions.decode(optionsJson)
        // The chosen choices come back in the order their ids were given, not in group order, each
        // with its own price.
        val chosen = ProductOptions.select(groups, listOf("shot", "large"))
        assertEquals(listOf("shot", "large"), chosen.map { it.id })
        assertEquals(listOf(200L, 300L), chosen.map { it.price })
        // keyIds reads the choice ids after the product id of a cart key, and a bare product id
        // has none.
        assertEquals(listOf("large", "shot"), ProductOptions.keyIds("latte~large~shot"))
        assertEquals(emptyList<String>(), ProductOptions.keyIds("latte"))
        // Refusals are shown to the customer: in the app's language, naming the group by its label.
        assertEquals("مجموعة الخيارات الحجم تحتاج إلى اختيار",
            assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("shot")) }.message)
        // Small fills the size group, but the three extras pass the limit of two.
        assertEquals("مجموعة الخيارات إضافات تسمح بـ 2 اختيارات",
            assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("small", "shot", "syrup", "cream")) }.message)
        // An unknown id is refused even when every group rule is met.
        assertEquals("خيار غير معروف gold",
            assertThrows(IllegalArgumentException::class.java) { ProductOptions.select(groups, listOf("small", "gold")) }.message)
    }

    /**
     * The id doubles as the name. A zero mask sets no weekday limit, since offers built with it
     * apply on the Wednesday below. The eighth argument is true, which is also what OfferCodec
     * gives when that field is absent.
     */
    private fun offer(id: String, kind: String, value: Long, starts: Long = 0, ends: Long = Long.MAX_VALUE, includeExtras: Boolean = false, mask: Int = 0) =
        Offer(id, id, starts, ends, kind, value, includeExtras, true, mask)

    @Test
    fun bestOfferFollowsDatesWeekdaysAndExtras() {
        // A Wednesday noon in the zone the offers are read in; Wednesday is bit 4.
        val now = LocalDateTime.of(2024, 6, 5, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // An offer starting one millisecond after now has not begun, and one ending exactly at now
        // has already ended.
        assertNull(OfferPricing.best(listOf(offer("late", "AMOUNT", 100, starts = now + 1), offer("over", "AMOUNT", 100, ends = now)), 1000, 0, now))
        // Bits 32 and 64 leave out Wednesday's bit 4, so no offer applies.
        assertNull(OfferPricing.best(listOf(offer("weekend", "AMOUNT", 100, mask = 32 or 64)), 1000, 0, now))
        // The arguments are the offers, a unit price of 1000, extras of 0 and now. The result
        // carries the per-unit discount.
        assertEquals(100L, OfferPricing.best(listOf(offer("wednesday", "AMOUNT", 100, mask = 4)), 1000, 0, now)?.discountPerUnit)
        // 12.5% of 1000 is 125; with the 300 extras included it is 162.5, rounded half-up.
        assertEquals(125L, OfferPricing.best(listOf(offer("p", "PERCENT", 1250)), 1000, 300, now)?.discountPerUnit)
        assertEquals(163L, OfferPricing.best(listOf(offer("p", "PERCENT", 1250, includeExtras = true)), 1000, 300, now)?.discountPerUnit)
        // small gives 10% of 1000 = 100 and big gives 150, but huge wins because its 5000 is held
        // to the 1000 price.
        val best = OfferPricing.best(listOf(offer("small", "PERCENT", 1000), offer("big", "AMOUNT", 150), offer("huge", "AMOUNT", 5000)), 1000, 0, now)
        assertEquals("huge", best?.offer?.id)
        assertEquals(1000L, best?.discountPerUnit)
        // Without huge, the flat 150 beats 10% of 1000.
        assertEquals("big", OfferPricing.best(listOf(offer("small", "PERCENT", 1000), offer("big", "AMOUNT", 150)), 1000, 0, now)?.offer?.id)
    }

    @Test
    fun taxExclusivePriceAddsTaxRoundedHalfUp() {
        val product = JSONObject().put("id", "latte").put("price", 1000).put("taxRate", 1500).put("options", JSONArray(optionsJson))
        // Extras 30 make the base 1030, whose 15% tax of 154.5 rounds up to 155.
        product.getJSONArray("options").getJSONObject(1).getJSONArray("choices").getJSONObject(0).put("price", 30)
        // The product is copied through its text so that putting includesTax leaves product
        // unchanged for its reuse below.
        val exclusive = selectedProduct(JSONObject(product.toString()).put("includesTax", false), listOf("small", "shot"))
        assertEquals(1030L, exclusive.getLong("basePrice"))
        // 1030 plus 155 tax gives 1185.
        assertEquals(1185L, exclusive.getLong("price"))
        // With includesTax absent, no tax is added and the price stays at the base of 1030.
        assertEquals(1030L, selectedProduct(product, listOf("small", "shot")).getLong("price"))
    }

    @Test
    fun offerCodecRoundTripsAndDefaults() {
        // Every field is set, with non-default flags and mask, so a field lost in encoding would
        // break the equality.
        val offers = listOf(Offer("o1", "Morning", 10, 20, "PERCENT", 1000, true, false, 31), Offer("o2", "Flat", 5, 6, "AMOUNT", 50, false, true, 0))
        // The offers pass through their text form and back, as they would when sent between
        // programs.
        assertEquals(offers, OfferCodec.decode(JSONArray(OfferCodec.encode(offers).toString())))
        val bare = JSONArray().put(JSONObject().put("id", "o3").put("name", "n").put("starts", 1).put("ends", 2).put("kind", "AMOUNT").put("value", 5))
        // Missing includeExtras, the eighth flag and mask default to false, true and 0.
        assertEquals(listOf(Offer("o3", "n", 1, 2, "AMOUNT", 5, false, true, 0)), OfferCodec.decode(bare))
        // A null array decodes to an empty list.
        assertEquals(emptyList<Offer>(), OfferCodec.decode(null))
    }

    @Test
    fun trInLanguageFillsPlaceholdersAndFallsBack() {
        // true selects English: the Arabic key is looked up in englishStrings and {0} is filled
        // from the arguments.
        assertEquals("Order number: 12", trInLanguage(true, "رقم الطلب: {0}", 12))
        // false keeps the Arabic text with only its placeholders filled.
        assertEquals("رقم الطلب: 12", trInLanguage(false, "رقم الطلب: {0}", 12))
        // A key missing from englishStrings shows as itself, and {2} stays with two arguments.
        assertEquals("نص ب وأ و{2}", trInLanguage(true, "نص {1} و{0} و{2}", "أ", "ب"))
    }

    @Test
    fun pairingProofBindsPinSaltAndCertificate() {
        // The proof is 32 bytes and is the same for the same PIN, salt and certificate
        // fingerprint. The checks below show that changing any one of them by a single character
        // gives a different proof.
        val proof = PairingProof.derive("1234567890", "salt", "AB:CD")
        assertEquals(32, proof.size)
        assertArrayEquals(proof, PairingProof.derive("1234567890", "salt", "AB:CD"))
        assertFalse(proof.contentEquals(PairingProof.derive("1234567891", "salt", "AB:CD")))
        assertFalse(proof.contentEquals(PairingProof.derive("1234567890", "salt2", "AB:CD")))
        assertFalse(proof.contentEquals(PairingProof.derive("1234567890", "salt", "AB:CE")))
    }

    @Test
    fun orderNotesAreLimited() {
        // limit cuts longer notes down to exactly MAX_LENGTH characters.
        assertEquals(MenuOrderNotes.MAX_LENGTH, MenuOrderNotes.limit("x".repeat(MenuOrderNotes.MAX_LENGTH + 50)).length)
        // MAX_LENGTH itself is allowed, and one character more is not.
        assertTrue(MenuOrderNotes.valid("x".repeat(MenuOrderNotes.MAX_LENGTH)))
        assertFalse(MenuOrderNotes.valid("x".repeat(MenuOrderNotes.MAX_LENGTH + 1)))
    }
}
