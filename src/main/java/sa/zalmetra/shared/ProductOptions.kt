/*
 * A product's option groups as the catalog sends them, the check that a set of chosen ids obeys
 * each group's rules, the text that lists chosen options, and the choice ids held in a cart key
 * ("productId~choiceId1~choiceId2").
 */
package sa.zalmetra.shared

import org.json.JSONArray

data class ProductOptionChoice(val id: String, val label: String, val price: Long)

data class ProductOptionGroup(
    val id: String,
    val label: String,
    val required: Boolean,
    val maxChoices: Int,
    val choices: List<ProductOptionChoice>,
)

object ProductOptions {
    fun decode(json: String): List<ProductOptionGroup> {
        val array = JSONArray(json)
        return List(array.length()) { index ->
            val group = array.getJSONObject(index)
            val choices = group.getJSONArray("choices")
            ProductOptionGroup(
                group.getString("id"),
                group.getString("label"),
                group.optBoolean("required", false),
                group.optInt("maxChoices", 1),
                List(choices.length()) { at ->
                    val choice = choices.getJSONObject(at)
                    ProductOptionChoice(choice.getString("id"), choice.getString("label"), choice.optLong("price", 0L))
                },
            )
        }
    }

    /**
     * The choices for [ids] in the order given. Throws IllegalArgumentException for an id no group
     * holds, a required group left without a choice, or a group given more than maxChoices; its
     * message goes through tr and names the group by its label.
     */
    fun select(groups: List<ProductOptionGroup>, ids: List<String>): List<ProductOptionChoice> {
        val chosen = ids.map { id ->
            val group = groups.firstOrNull { group -> group.choices.any { it.id == id } }
                ?: throw IllegalArgumentException(tr("خيار غير معروف {0}", id))
            group to group.choices.first { it.id == id }
        }
        groups.forEach { group ->
            val count = chosen.count { it.first === group }
            require(!group.required || count > 0) { tr("مجموعة الخيارات {0} تحتاج إلى اختيار", group.label) }
            require(count <= group.maxChoices) { tr("مجموعة الخيارات {0} تسمح بـ {1} اختيارات", group.label, group.maxChoices) }
        }
        return chosen.map { it.second }
    }

    fun summary(choices: List<ProductOptionChoice>): String = choices.joinToString(" • ") { it.label }

    fun keyIds(cartKey: String): List<String> = cartKey.split('~').drop(1)
}
