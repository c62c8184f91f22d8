/*
 * Unregisters a SharedPreferences change listener when a Compose DisposableEffect is disposed, so
 * it stops receiving updates afterwards.
 */
package sa.zalmetra.menu

import androidx.compose.runtime.DisposableEffectResult

private class PrefsListenerDisposable(
    private val prefs: android.content.SharedPreferences,
    private val listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
