package llc.itdev.incy.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.SystemFont
import llc.itdev.incy.platform.OsDetector

/** True when the window is narrower than the pane breakpoint. */
val LocalNarrowWindow = compositionLocalOf { false }

/** Text styles built on the fonts the system has; no font files are bundled. */
@OptIn(ExperimentalTextApi::class)
object AppTypography {
    /** Emoji are drawn by the system's fallback fonts. */
    val emojiFamily: FontFamily = FontFamily.Default

    /**
     * Also the LocalFontFamily default and the family IncyTheme provides while font smoothing is
     * on.
     */
    fun getDefaultFamily(): FontFamily = FontFamily.SansSerif

    /** Tahoma where Windows has it, the system sans-serif elsewhere. */
    fun getTahomaFamily(): FontFamily =
        if (OsDetector.isWindows) FontFamily(SystemFont("Tahoma")) else FontFamily.SansSerif

    /**
     * Material defaults for size, weight and spacing, with only the family replaced.
     */
    fun getTypography(): Typography = withFontFamily(Typography(), getDefaultFamily())

    /**
     * Each style is copied, so only fontFamily changes and every other field is kept.
     */
    fun withFontFamily(t: Typography, family: FontFamily): Typography = t.map { it.copy(fontFamily = family) }

    fun withPlatformStyle(t: Typography, style: PlatformTextStyle): Typography = t.map { it.copy(platformStyle = style) }

    /**
     * All fifteen styles pass through f, so one change reaches every MaterialTheme.typography
     * slot.
     */
    private fun Typography.map(f: (TextStyle) -> TextStyle) = Typography(
        displayLarge = f(displayLarge), displayMedium = f(displayMedium), displaySmall = f(displaySmall),
        headlineLarge = f(headlineLarge), headlineMedium = f(headlineMedium), headlineSmall = f(headlineSmall),
        titleLarge = f(titleLarge), titleMedium = f(titleMedium), titleSmall = f(titleSmall),
        bodyLarge = f(bodyLarge), bodyMedium = f(bodyMedium), bodySmall = f(bodySmall),
        labelLarge = f(labelLarge), labelMedium = f(labelMedium), labelSmall = f(labelSmall),
    )
}
