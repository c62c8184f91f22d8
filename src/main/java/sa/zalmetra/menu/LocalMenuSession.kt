/*
 * Shares a menu session through a composition local and records pointer presses into it. It pairs
 * with a modifier that reports every press and release.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * The default is null, so without a provider the modifier does nothing.
 */
val LocalMenuSession: ProvidableCompositionLocal<MenuSession?> = staticCompositionLocalOf { null }

/**
 * Touches the current [MenuSession] on any press or release, observed in the initial pass
 * so that children consuming the event do not hide it.
 */
@Composable
fun Modifier.menuActivity(): Modifier {
    val session = LocalMenuSession.current
    // The session is the key, so the pointer coroutine restarts whenever a different session is
    // provided.
    return pointerInput(session) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Checking previousPressed also counts releases, while moves without any pressed
                // pointer are ignored.
                if (event.changes.any { it.pressed || it.previousPressed }) session?.touch()
            }
        }
    }
}
