/*
 * Converts Offer lists to and from a JSON array that holds one object per offer. Both directions
 * use the same key names, so a key renamed in one function must be renamed in the other.
 */
package sa.zalmetra.shared

import org.json.JSONArray
import org.json.JSONObject

object OfferCodec {
    fun encode(values: List<Offer>): JSONArray = JSONArray(
        values.map { offer ->
            JSONObject()
                .put("id", offer.id)
                .put("name", offer.name)
                .put("starts", offer.starts)
                .put("ends", offer.ends)
                .put("kind", offer.kind)
                .put("value", offer.value)
                .put("includeExtras", offer.includeExtras)
                .put("printName", offer.printName)
                .put("weekdaysMask", offer.weekdaysMask)
        }
    )

    fun decode(array: JSONArray?): List<Offer> {
        // A null array decodes to an empty list instead of failing.
        if (array == null) return emptyList()
        return List(array.length()) { index ->
            val value = array.getJSONObject(index)
            // When a key is absent, includeExtras reads as false, printName as true and
            // weekdaysMask as 0, so objects without these keys still decode. The getString and
            // getLong fields throw JSONException when absent.
            Offer(
                value.getString("id"),
                value.getString("name"),
                value.getLong("starts"),
                value.getLong("ends"),
                value.getString("kind"),
                value.getLong("value"),
                value.optBoolean("includeExtras"),
                value.optBoolean("printName", true),
                value.optInt("weekdaysMask", 0)
            )
        }
    }
}
