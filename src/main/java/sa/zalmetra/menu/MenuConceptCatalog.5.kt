/*
 * Renders a clickable category tile whose colors follow the selection state and whose layout
 * follows the vertical flag, reading an icon name from the optional JSON and falling back to a
 * generic outlined icon when the CategoryIcons lookup yields no image.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.shared.CategoryIcons

// Draws one selectable category tile with its icon and title, laid out in a column or a row.
@Composable
fun ConceptCategory(
    id: String,
    name: String,
    category: JSONObject?,
    selected: Boolean,
    vertical: Boolean,
    click: () -> Unit
) { val colors = MaterialTheme.colorScheme
 val shape = RoundedCornerShape(if (vertical) 18.dp else 24.dp)
 val bg = if (selected) colors.primary else colors.surfaceVariant.copy(alpha = 0.72f)
 // The content color comes from the same selected test as the background, so each tile pairs a
 // theme color with its matching on-color.
 val fg = if (selected) colors.onPrimary else colors.onSurface
 // Vertical tiles stretch to full width, while horizontal ones size to their content; the tag for
 // id "drinks" becomes "menu-category-drinks".
 Surface( shape = shape, color = bg, contentColor = fg, modifier = Modifier.then(if (vertical) Modifier.fillMaxWidth() else Modifier).heightIn(min = 48.dp).testTag("menu-category-$id"), onClick = click )
 { val vector = CategoryIcons.find(category?.optString("icon").orEmpty()).image
   if (vertical) Column( modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp) )
   {
   Icon( imageVector = vector ?: Icons.Outlined.Category, contentDescription = null, modifier = Modifier.size(24.dp) )
   // Vertical titles may wrap to two lines before an ellipsis.
   Text( name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis )
   } else Row( modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp) )
   { Icon( imageVector = vector ?: Icons.Outlined.Category, contentDescription = null, modifier = Modifier.size(20.dp) )
    // Horizontal titles stay on one line and use the default overflow.
    Text( name, style = MaterialTheme.typography.titleSmall, maxLines = 1 )
   } }
}
