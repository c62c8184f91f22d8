/*
 * Shows a privacy-policy button that opens the policy page with an ACTION_VIEW intent. If that
 * launch throws, it also shows a small line giving the address to open in a browser. The failure
 * flag is remembered Compose state, so it survives recomposition. Each tap rewrites the flag, so a
 * later successful launch hides the note again.
 */
package sa.zalmetra.shared

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
fun PrivacyPolicyLink(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var openFailed by remember { mutableStateOf(false) }
    Column(modifier) {
        TextButton(
            onClick = {
                openFailed = runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/privacy"))
                    )
                }.isFailure
            },
            modifier = Modifier.testTag("privacy-policy-link")
        ) { Text(companionText("سياسة الخصوصية", "Privacy Policy")) }
        // This line appears only after a failed tap. It repeats the address in plain text so the
        // user can still reach the page.
        if (openFailed) {
            Text(
                companionText(
                    "سياسة الخصوصية: shop.example/privacy — افتح الرابط من متصفح متصل بالإنترنت.",
                    "Privacy policy: shop.example/privacy — open this address in an internet browser."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
