/*
 * Keeps the menu's last-activity time as Compose state, so readers recompose whenever touch
 * updates it.
 */
package sa.zalmetra.menu

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

/** Tracks the elapsed-realtime timestamp of the last user activity on the menu. */
class MenuSession {
    var lastTouch by mutableLongStateOf(SystemClock.elapsedRealtime())

    fun touch() {
        lastTouch = SystemClock.elapsedRealtime()
    }
}
