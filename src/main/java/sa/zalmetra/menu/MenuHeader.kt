/*
 * Draws the menu screen's top bar and a dropdown of optional menu actions as stateless Compose UI
 * that reports every tap through caller-supplied callbacks. MenuHeader derives its text and icon
 * colours from the bar colour's luminance. It then lays out the shop name, caller content, a
 * language toggle, a refresh button and two status buttons in one row. Connection state has three
 * values (true, false or null), and each picks its own icon, tint and description.
 * MenuAllowedActions holds only its own expanded flag, and test tags let UI tests find the key
 * elements.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TabletMac
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

@Composable
fun MenuHeader(
    shopName: String,
    connected: Boolean?,
    displayActive: Boolean,
    busy: Boolean,
    openConnection: () -> Unit,
    refresh: () -> Unit,
    openDisplay: () -> Unit,
    barColor: Color = MaterialTheme.colorScheme.primary,
    actions: @Composable () -> Unit = {}
) {
    // The context is read here during composition because the language toggle's onClick lambda
    // runs outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Foreground is picked from the bar colour's luminance so text stays
    // readable on both light and dark backgrounds.
    val headerFg = if (barColor.luminance() > 0.5f) Color(0xFF172126) else Color.White
    Surface(
        color = barColor,
        contentColor = headerFg,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 8.dp)
                .testTag("menu-header"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all width left over after the fixed-size buttons, so a
            // long shop name is cut to one ellipsized line instead of pushing the buttons off the
            // bar.
            Text(
                shopName,
                modifier = Modifier
                    .weight(1f)
                    .testTag("menu-shop-name"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            // Caller content is placed after the name and before the built-in buttons, so it
            // shares the header's content colour.
            actions()
            // widthIn keeps the tap target at least 48dp wide while letting wider content grow.
            // Taking contentColor from LocalContentColor makes the button follow headerFg, which
            // the Surface provides.
            TextButton(
                onClick = { AppLanguage.toggle(context) },
                modifier = Modifier.widthIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 6.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = LocalContentColor.current
                )
            ) {
                ComposableSingletonsMenuHeader.languageToggleLabel(this)
            }
            // Disabled while busy is true, so refresh cannot be triggered again until the caller
            // clears busy.
            IconButton(onClick = refresh, modifier = Modifier.size(48.dp), enabled = !busy) {
                ComposableSingletonsMenuHeader.refreshIcon()
            }
            // The connection button stays enabled in all three connection states, including null.
            IconButton(
                onClick = openConnection,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("menu-connection")
            ) {
                val connectionDesc = when (connected) {
                    true -> tr("متصل بالكاشير")
                    false -> tr("الكاشير غير متصل")
                    else -> tr("جارٍ فحص الاتصال")
                }
                // Green when connected, red when not; the shade follows the
                // bar's luminance so it stays readable on dark headers.
                val connectionTint = when (connected) {
                    // This uses the same 0.5 threshold as headerFg. A white bar has luminance 1.0
                    // and gets the darker green 0xFF15803D, while a dark bar below 0.5 gets the
                    // lighter 0xFF86EFAC.
                    true -> Color(if (barColor.luminance() > 0.5f) 0xFF15803D else 0xFF86EFAC)
                    false -> Color(if (barColor.luminance() > 0.5f) 0xFFB3261E else 0xFFFF8A80)
                    // The branches for true, false and null cover every Boolean? value, so this
                    // when needs no else.
                    null -> LocalContentColor.current.copy(alpha = 0.55f)
                }
                // Only false shows the crossed-out icon. Null shows the normal Wifi icon and is
                // told apart only by its dimmed tint and description.
                Icon(
                    imageVector = if (connected == false) Icons.Outlined.WifiOff else Icons.Outlined.Wifi,
                    contentDescription = connectionDesc,
                    modifier = Modifier.size(22.dp),
                    tint = connectionTint
                )
            }
            IconButton(
                onClick = openDisplay,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("open-cashier-cart")
            ) {
                val displayDesc = if (displayActive) tr("شاشة العميل: مفعّلة") else tr("شاشة العميل: عرض المنيو")
                // The active state reuses the connected green, and the inactive state uses the
                // same 55% alpha dimming as an unknown connection.
                val displayTint = if (displayActive) {
                    Color(if (barColor.luminance() > 0.5f) 0xFF15803D else 0xFF86EFAC)
                } else {
                    LocalContentColor.current.copy(alpha = 0.55f)
                }
                Icon(
                    imageVector = Icons.Outlined.TabletMac,
                    contentDescription = displayDesc,
                    modifier = Modifier.size(22.dp),
                    tint = displayTint
                )
            }
        }
    }
}

/**
 * The search and notes flags decide which items appear, and the connection item appears only when
 * a callback is passed. If both flags are false and openConnection is null, the menu opens empty.
 */
@Composable
fun MenuAllowedActions(
    search: Boolean,
    notes: Boolean,
    openSearch: () -> Unit,
    openNotes: () -> Unit,
    openConnection: (() -> Unit)? = null
) {
    // remember keeps the flag across recompositions, but it starts again from false if this
    // composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the icon button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier
                .size(44.dp)
                .testTag("menu-allowed-actions")
        ) {
            ComposableSingletonsMenuHeader.menuIcon()
        }
        // onDismissRequest clears the flag when the user taps outside or goes back, so the next
        // tap on the button can open the menu again.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            if (search) {
                // expanded is reset before the callback runs, so the menu is closed even if the
                // callback changes what is shown.
                DropdownMenuItem(
                    text = ComposableSingletonsMenuHeader.searchItemLabel,
                    onClick = {
                        expanded = false
                        openSearch()
                    },
                    modifier = Modifier.testTag("menu-search-action")
                )
            }
            if (notes) {
                DropdownMenuItem(
                    text = ComposableSingletonsMenuHeader.orderNotesLabel,
                    onClick = {
                        expanded = false
                        openNotes()
                    },
                    modifier = Modifier.testTag("menu-notes-action")
                )
            }
            // openConnection is a read-only parameter, so after this null check it is smart-cast and
            // can be called directly.
            if (openConnection != null) {
                DropdownMenuItem(
                    text = ComposableSingletonsMenuHeader.connectionSettingsLabel,
                    onClick = {
                        expanded = false
                        openConnection()
                    }
                )
            }
        }
    }
}
