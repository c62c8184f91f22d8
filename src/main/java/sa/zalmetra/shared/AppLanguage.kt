/*
 * The app-wide language choice. english is Compose state, so every tr call that reads it
 * recomposes when it flips; toggle saves the new choice and restore loads it at start, so the
 * choice survives a restart.
 */
package sa.zalmetra.shared

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppLanguage {
    var english by mutableStateOf(false)
        private set

    fun toggle(context: Context) {
        english = !english
        preferences(context).edit().putBoolean("english", english).apply()
    }

    fun restore(context: Context) {
        english = preferences(context).getBoolean("english", false)
    }

    private fun preferences(context: Context) = context.getSharedPreferences("app-language", Context.MODE_PRIVATE)
}

/** Picks [english] in English mode and [arabic] otherwise. */
fun companionText(arabic: String, english: String): String = if (AppLanguage.english) english else arabic
