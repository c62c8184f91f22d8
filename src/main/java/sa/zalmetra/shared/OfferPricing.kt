/*
 * An offer on a product and the choice of the best one running at a given moment. An offer runs
 * from starts (inclusive) to ends (exclusive), on the weekdays in its mask (bit DayOfWeek.value - 1
 * in the system time zone, 0 for every day). PERCENT values are hundredths of a percent and AMOUNT
 * values minor units off each unit; the discount comes off the list price, plus the extras when
 * includeExtras is set, rounded half-up and never above that base.
 */
package sa.zalmetra.shared

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId

data class Offer(
    val id: String,
    val name: String,
    val starts: Long,
    val ends: Long,
    val kind: String,
    val value: Long,
    val includeExtras: Boolean,
    val printName: Boolean,
    val weekdaysMask: Int,
)

data class OfferQuote(val offer: Offer, val discountPerUnit: Long)

object OfferPricing {
    /** The running offer with the largest discount per unit, or null when none runs at [now]. */
    fun best(offers: List<Offer>, listPrice: Long, extras: Long, now: Long): OfferQuote? {
        val weekdayBit = 1 shl (Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).dayOfWeek.value - 1)
        return offers
            .filter { now >= it.starts && now < it.ends && (it.weekdaysMask == 0 || it.weekdaysMask and weekdayBit != 0) }
            .mapNotNull { offer ->
                val base = if (offer.includeExtras) Math.addExact(listPrice, extras) else listPrice
                val discount = when (offer.kind) {
                    "PERCENT" -> BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(offer.value))
                        .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.HALF_UP).longValueExact()
                    "AMOUNT" -> offer.value
                    else -> return@mapNotNull null
                }
                OfferQuote(offer, minOf(discount, base))
            }
            .maxByOrNull { it.discountPerUnit }
    }
}
