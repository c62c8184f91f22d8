/*
 * Returns a zoomed picture to its resting view, with scale set back to one and any pan offset
 * cleared.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private suspend fun resetPictureZoom(scale: MutableFloatState, offset: MutableState<Offset>) {
    scale.floatValue = 1f
    offset.value = Offset.Zero
}
