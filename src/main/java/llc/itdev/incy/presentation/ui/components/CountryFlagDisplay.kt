/*
 * Draws text with the app's emoji font family. CountryFlagText applies that family to the whole
 * string. EmojiRichText instead builds an AnnotatedString where only emoji runs carry an
 * emoji-font span, and FlagRichText is EmojiRichText with no weight override. The builder walks
 * the string by code point and uses isEmoji to start a run, so multi-code-point sequences such as
 * flags stay in one span. Each entry point draws nothing for an empty string.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import llc.itdev.incy.theme.AppTypography

/**
 * Unlike EmojiRichText, this puts the emoji family on every character and centers the text within
 * its wrapped size.
 */
@Composable
fun CountryFlagText(
    text: String,
    countryCode: String?,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    if (text.isEmpty()) return
    Text(
        text = text,
        fontSize = fontSize,
        fontFamily = AppTypography.emojiFamily,
        modifier = modifier.wrapContentSize(Alignment.Center)
    )
}

@Composable
fun EmojiRichText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    if (text.isEmpty()) return
    // Keyed only on text, so the code-point scan reruns only when the string changes, not when the
    // size, color or line settings do.
    val annotated = remember(text) { text.toRichString() }
    Text(
        text = annotated,
        fontSize = fontSize,
        fontWeight = fontWeight,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        lineHeight = lineHeight,
        modifier = modifier
    )
}

@Composable
fun FlagRichText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // Passing a null fontWeight leaves the weight to the Text defaults.
    EmojiRichText(
        text = text,
        fontSize = fontSize,
        color = color,
        fontWeight = null,
        maxLines = maxLines,
        overflow = overflow,
        lineHeight = lineHeight,
        modifier = modifier
    )
}

// Applies the emoji font family to each emoji run, including its modifiers and joiners.
private fun String.toRichString(): androidx.compose.ui.text.AnnotatedString {
    // A first pass exits early, so text with no matching code point gets a plain AnnotatedString
    // with no spans.
    val hasEmoji = codePoints().anyMatch { isEmoji(it) }
    if (!hasEmoji) return androidx.compose.ui.text.AnnotatedString(this)

    val builder = androidx.compose.ui.text.AnnotatedString.Builder()
    codePoints().toArray()
    val code = toCharArray()
    val emojiStyle = SpanStyle(fontFamily = AppTypography.emojiFamily)
    var i = 0

    while (i < code.size) {
        // codePointAt joins a surrogate pair into one value and charCount gives 2 for it, so i
        // never stops inside a pair.
        val cp = Character.codePointAt(code, i)
        val cc = Character.charCount(cp)
        if (isEmoji(cp)) {
            val start = i
            i += cc
            // Example: for "Hi 🇫🇷", the flag's two regional indicators (0x1F1EB, 0x1F1F7, two
            // chars each) both match, giving one run of chars 3 to 7.
            while (i < code.size) {
                val next = Character.codePointAt(code, i)
                // skin tones, variation selectors, ZWJ, keycap and tag characters continue the run
                if (isEmoji(next) ||
                    (next in 0x1F3FB..0x1F3FF) ||
                    (next in 0xFE00..0xFE0F) ||
                    next == 0x200D ||
                    next == 0x20E3 ||
                    (next in 0xE0020..0xE007F)
                ) {
                    i += Character.charCount(next)
                } else {
                    break
                }
            }
            builder.withStyle(emojiStyle) {
                // Char indices in code match those of the string, so substring copies the whole
                // run into one span.
                append(this@toRichString.substring(start, i))
            }
        } else {
            builder.append(this.substring(i, i + cc))
            i += cc
        }
    }

    return builder.toAnnotatedString()
}

/**
 * Membership is tested against fixed ranges and single values. A lone joiner or variation selector
 * also matches, so it can start a run by itself.
 */
private fun isEmoji(cp: Int): Boolean =
    (cp in 0x1F1E6..0x1F1FF) ||
        (cp in 0x1F300..0x1FAF8) ||
        (cp in 0x2600..0x27BF) ||
        (cp in 0x2300..0x23FF) ||
        (cp in 0xFE00..0xFE0F) ||
        cp == 0x200D ||
        (cp in 0x2702..0x27B0) ||
        (cp in 0xE0020..0xE007F) ||
        cp == 0x2B50 ||
        cp == 0x2B55 ||
        cp == 0x2605 ||
        cp == 0x2764 ||
        (cp in 0x1F900..0x1F9FF)
