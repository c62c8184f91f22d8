/*
 * The appearance row a cashier sends in its control reply: the menu design by code and an optional
 * status-bar color "#RRGGBB", read as an opaque ARGB value. A row without a known design, or with a
 * bar color in another form, is not a valid appearance and decodes to null.
 */
package sa.zalmetra.shared

import org.json.JSONObject

data class ScreenAppearance(val menuDesign: MenuDesign, val barColor: Long?) {
    companion object {
        private val colorPattern = Regex("#[0-9A-Fa-f]{6}")

        fun decode(row: JSONObject): ScreenAppearance? {
            val design = MenuDesign.entries.firstOrNull { it.code == row.optString("menuDesign") } ?: return null
            if (row.isNull("barColor")) return ScreenAppearance(design, null)
            val color = row.optString("barColor")
            if (!colorPattern.matches(color)) return null
            return ScreenAppearance(design, 0xFF000000L or color.substring(1).toLong(16))
        }
    }
}
