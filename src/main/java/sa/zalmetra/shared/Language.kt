/*
 * Turns keys, which are also the untranslated display text, into English when English mode is on,
 * and fills numbered placeholders. tr reads the shared AppLanguage.english flag on every call,
 * while trInLanguage takes the flag as a parameter. localizedName and LanguageButton read that
 * same flag.
 */
package sa.zalmetra.shared

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

fun tr(text: String, vararg arguments: Any): String = trInLanguage(
    AppLanguage.english,
    text,
    *arguments
)

/**
 * Translates [key] to English when [english] is set and fills numbered
 * placeholders ({0}, {1}, ...) from [arguments].
 */
fun trInLanguage(
    english: Boolean,
    key: String,
    vararg arguments: Any
): String {
    val template = if (english) {
        // A key missing from englishStrings falls back to the key itself, so untranslated text
        // still shows.
        englishStrings[key] ?: key
    } else {
        key
    }
    if (arguments.isEmpty()) return template
    return placeholderPattern.replace(template) { match ->
        val index = match.groupValues[1].toInt()
        // An index past the arguments leaves the placeholder unchanged, so with two arguments
        // "{2}" stays "{2}".
        arguments.getOrNull(index)?.toString() ?: match.value
    }
}

fun localizedName(arabic: String, english: String?): String {
    // A null or blank English name falls back to the Arabic one even in English mode.
    return if (AppLanguage.english && !english.isNullOrBlank()) english else arabic
}

@Composable
fun LanguageButton() {
    val context = LocalContext.current
    TextButton(onClick = { AppLanguage.toggle(context) }) {
        Text(if (AppLanguage.english) "عربي" else "English")
    }
}

private val placeholderPattern = Regex("""\{(\d+)\}""")
