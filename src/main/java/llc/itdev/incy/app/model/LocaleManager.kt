/*
 * Maps a language code to one `Strings` implementation and a layout direction, and hands both to a
 * composable subtree through composition locals. `languages` holds the selectable entries.
 * `ProvideStrings` resolves "system" to the device language before choosing. Any code without its
 * own branch gets English text.
 */
package llc.itdev.incy.app.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

/**
 * Composables read text from this. Outside any `ProvideStrings` block they get `EnglishStrings`,
 * the factory default.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = compositionLocalOf { EnglishStrings }

/**
 * "system" comes first and is the only entry that is not a language code. Each code other than
 * "en" and "system" has its own branch in `ProvideStrings`; "en" falls to the else branch.
 */
val languages: List<AppLanguage> = listOf(
    AppLanguage("system", "System", "\uD83C\uDF10"),
    AppLanguage("en", "English", "\uD83C\uDDEC\uD83C\uDDE7"),
    AppLanguage("ru", "Русский", "\uD83C\uDDF7\uD83C\uDDFA"),
    AppLanguage("zh", "简体中文", "\uD83C\uDDE8\uD83C\uDDF3"),
    AppLanguage("fa", "فارسی", "\uD83C\uDDEE\uD83C\uDDF7"),
    AppLanguage("ko", "한국어", "\uD83C\uDDF0\uD83C\uDDF7"),
    AppLanguage("tk", "Türkmen", "\uD83C\uDDF9\uD83C\uDDF2"),
    AppLanguage("uz", "Oʻzbek", "\uD83C\uDDFA\uD83C\uDDFF"),
    AppLanguage("az", "Azərbaycan", "\uD83C\uDDE6\uD83C\uDDFF"),
    AppLanguage("kk", "Қазақ", "\uD83C\uDDF0\uD83C\uDDFF"),
)

@Composable
fun ProvideStrings(code: String, content: @Composable () -> Unit) {
    // For "system", `Locale.getDefault().language` is read on each recomposition, for example
    // "ru", so a device set to Russian gets `RussianStrings`.
    val resolved = if (code == "system") Locale.getDefault().language else code
    // "ar", "he" and "ur" are not in `languages` and have no branch below. For example, a device
    // language of "ar" gives right-to-left layout with `EnglishStrings`.
    val rtlCodes = listOf("fa", "ar", "he", "ur")
    val layoutDirection = if (resolved in rtlCodes) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Matching is exact and case-sensitive, so "RU" or an empty code falls to `EnglishStrings`.
    val strings = when (resolved) {
        "ru" -> RussianStrings
        "zh" -> ChineseStrings
        "fa" -> PersianStrings
        "ko" -> KoreanStrings
        "tk" -> TurkmenStrings
        "uz" -> UzbekStrings
        "az" -> AzerbaijaniStrings
        "kk" -> KazakhStrings
        else -> EnglishStrings
    }
    // Both values are provided together, so everything inside `content` sees the same language for
    // text and direction.
    CompositionLocalProvider(
        LocalStrings provides strings,
        LocalLayoutDirection provides layoutDirection,
    ) {
        content()
    }
}
