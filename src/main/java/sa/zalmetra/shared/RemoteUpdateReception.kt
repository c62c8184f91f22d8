/*
 * Records, from each control reply, whether the cashier allows this screen to take app updates.
 * The flag is kept in its own preferences file so it outlasts a restart.
 */
package sa.zalmetra.shared

import android.content.Context

object RemoteUpdateReception {
    fun receive(context: Context, allowed: Boolean) {
        context.getSharedPreferences("remote-updates", Context.MODE_PRIVATE).edit().putBoolean("allowed", allowed).apply()
    }
}
