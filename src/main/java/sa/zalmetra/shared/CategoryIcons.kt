/*
 * Maps a category's icon name from the catalog to a Material icon. A name with no icon gives a
 * null image, so the caller draws its own generic category icon.
 */
package sa.zalmetra.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BakeryDining
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.Cookie
import androidx.compose.material.icons.outlined.EmojiFoodBeverage
import androidx.compose.material.icons.outlined.Fastfood
import androidx.compose.material.icons.outlined.Icecream
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material.icons.outlined.LocalPizza
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds the catalog's icon name exactly as it was passed in, so the caller keeps the name even
 * when image is null.
 */
class CategoryIcon(val name: String, val image: ImageVector?)

object CategoryIcons {
    /**
     * Keys are matched exactly and case-sensitively, so "Coffee" or " coffee" finds no image; only
     * these twelve names give an icon.
     */
    private val images = mapOf(
        "coffee" to Icons.Outlined.Coffee,
        "local_cafe" to Icons.Outlined.LocalCafe,
        "emoji_food_beverage" to Icons.Outlined.EmojiFoodBeverage,
        "local_drink" to Icons.Outlined.LocalDrink,
        "restaurant" to Icons.Outlined.Restaurant,
        "lunch_dining" to Icons.Outlined.LunchDining,
        "fastfood" to Icons.Outlined.Fastfood,
        "local_pizza" to Icons.Outlined.LocalPizza,
        "bakery_dining" to Icons.Outlined.BakeryDining,
        "cake" to Icons.Outlined.Cake,
        "cookie" to Icons.Outlined.Cookie,
        "icecream" to Icons.Outlined.Icecream,
    )

    /**
     * Always returns a new CategoryIcon and never throws: find("coffee") gives
     * Icons.Outlined.Coffee, while find("tea") or find("") gives a null image.
     */
    fun find(name: String): CategoryIcon = CategoryIcon(name, images[name])
}
