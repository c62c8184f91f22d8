/*
 * The service types a cashier offers (the catalog's serviceTypes array as a string). A blank or
 * unreadable setting gives takeaway and dine-in, both enabled, since the cart needs both codes.
 */
package sa.zalmetra.shared

import org.json.JSONArray

data class ServiceType(val code: String, val label: String, val enabled: Boolean)

object ServiceTypes {
    private val defaults = listOf(
        ServiceType("TAKEAWAY", "سفري", true),
        ServiceType("DINE_IN", "محلي", true),
    )

    fun read(json: String): List<ServiceType> {
        if (json.isBlank()) return defaults
        return runCatching {
            val array = JSONArray(json)
            List(array.length()) { index ->
                val value = array.getJSONObject(index)
                ServiceType(value.getString("code"), value.getString("label"), value.optBoolean("enabled", true))
            }
        }.getOrDefault(defaults)
    }
}
