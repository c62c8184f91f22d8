/*
 * A stand-in for the Android tablet that hosts the app, not a test: Robolectric launches
 * MainActivity, which pairs through its connection dialog with the stand-in cashier (started here,
 * or the one at the cashier.host setting with cashier.code), and PNGs of the first screen and of
 * the menu after pairing are written to target/start-screen.png and target/menu-screen.png.
 */
package sa.zalmetra.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sa.zalmetra.menu.MainActivity

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shot(name: String) {
        rule.waitForIdle()
        val screen = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window in order, so that dialogs are drawn over the activity where they stand.
        @Suppress("UNCHECKED_CAST")
        val windows = Class.forName("android.view.WindowManagerGlobal").run { getMethod("getWindowViews").invoke(getMethod("getInstance").invoke(null)) } as List<View>
        windows.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        File("target", name).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name")
    }

    @Test
    fun start() {
        val cashier = if (System.getProperty("cashier.host") == null) Cashier.start(0) else null
        try {
            shot("start-screen.png")
            rule.onNodeWithTag("pair-ip").performTextInput(System.getProperty("cashier.host") ?: "127.0.0.1:${cashier!!.port}")
            rule.onNodeWithTag("pair-code").performTextInput(System.getProperty("cashier.code") ?: cashier!!.code)
            rule.onNodeWithTag("pair-confirm").performClick()
            rule.waitUntil(30_000) { rule.onAllNodesWithTag("menu-add-espresso", true).fetchSemanticsNodes().isNotEmpty() }
            shot("menu-screen.png")
        } finally { cashier?.stop() }
    }
}
