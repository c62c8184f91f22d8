/*
 * The shared screen pieces: the style name a theme hands down to the screens, and the Material 3
 * button and selection chip the menu dialogs draw.
 */
package sa.zalmetra.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

val LocalScreenStyle: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "default" }

@Composable
fun ScreenButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}

@Composable
fun SelectionChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit, enabled: Boolean = true) {
    FilterChip(selected = selected, onClick = onClick, label = label, enabled = enabled)
}
