/*
 * The app's start: restores the saved language and shows the themed, localized menu app.
 */
package sa.zalmetra.menu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import sa.zalmetra.shared.AppLanguage

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguage.restore(this)
        setContent(content = themedLocalizedContent)
    }
}
