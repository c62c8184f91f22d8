/*
 * Turns any single tap in the pointer input area into a call to close.
 */
package sa.zalmetra.menu

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.closeOnTap(close: () -> Unit) = detectTapGestures(onTap = { close() })
