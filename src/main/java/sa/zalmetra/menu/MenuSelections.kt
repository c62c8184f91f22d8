/*
 * Builds priced snapshots of menu products from their JSON and a cart. The code decodes a
 * product's option groups, resolves the chosen ids, applies the best current offer and, where
 * needed, tax. It returns a copy of the product with the computed prices and choice notes.
 * resolveMenuCart maps each cart key to such a snapshot, using the text before '~' as the product
 * id.
 */
package sa.zalmetra.menu

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.shared.OfferCodec
import sa.zalmetra.shared.OfferPricing
import sa.zalmetra.shared.ProductOptionGroup
import sa.zalmetra.shared.ProductOptions

fun optionsOf(product: JSONObject): List<ProductOptionGroup> =
    ProductOptions.decode(product.optJSONArray("options")?.toString() ?: "[]")

fun selectedProduct(product: JSONObject, ids: List<String>, validate: Boolean = true): JSONObject {
    val groups = optionsOf(product)
    val choices = if (validate) {
        ProductOptions.select(groups, ids)
    } else {
        // Without validation, any choice whose id appears in ids is kept regardless of group
        // rules, and unknown ids are silently dropped.
        groups.flatMap { it.choices }.filter { it.id in ids }
    }
    // The list price falls back from originalBasePrice to basePrice to price, and getLong throws
    // if all three are absent.
    val listPrice = if (product.has("originalBasePrice") || product.has("basePrice")) product.optLong("originalBasePrice", product.optLong("basePrice"))
        else product.getLong("price")
    val extra = choices.fold(0L) { total, choice -> total + choice.price }
    val quote = OfferPricing.best(OfferCodec.decode(product.optJSONArray("offers")), listPrice, extra, System.currentTimeMillis())
    // The offer discount comes off listPrice plus extras, and addExact throws on overflow;
    // tax-exclusive prices then add tax rounded half-up, so base 1000 with taxRate 1500 gives
    // 1150.
    val base = Math.addExact(listPrice, extra) - (quote?.discountPerUnit ?: 0L)
    // taxRate is in hundredths of a percent
    val price = if (product.optBoolean("includesTax", true)) base
        else Math.addExact(base, BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(product.optLong("taxRate"))).divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.HALF_UP).longValueExact())
    // The product is copied through its string form so the caller's object is left unchanged, and
    // choices stores the ids as passed.
    return JSONObject(product.toString())
        .put("originalBasePrice", listPrice)
        .put("basePrice", base)
        .put("price", price)
        .put("onOffer", quote != null)
        .put("choices", JSONArray(ids))
        .put("choiceNotes", ProductOptions.summary(choices))
}

fun resolveMenuCart(products: List<JSONObject>, cart: Map<String, Int>): Map<String, JSONObject> {
    val productsById = products.associateBy { it.getString("id") }
    return cart.keys.mapNotNull { key ->
        val product = productsById[key.substringBefore('~')] ?: return@mapNotNull null
        // Keys whose selection throws, such as invalid choices or overflow, are left out of the
        // result.
        runCatching { key to selectedProduct(product, ProductOptions.keyIds(key)) }.getOrNull()
    }.toMap()
}
