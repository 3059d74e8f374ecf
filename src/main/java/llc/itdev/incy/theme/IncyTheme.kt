/*
 * Builds the app's Compose theme by choosing a colour palette, turning it into a Material 3 scheme
 * and typography, and wrapping the content in MaterialTheme. The palette comes from the view
 * model's provider theme when that is enabled, and otherwise from its selected mode. Both flows
 * are collected as state, so a change in either recomposes and recomputes the palette. Typography
 * is cached apart from the colours. The palette and font family are published through composition
 * locals so descendants can read them next to the Material scheme.
 */
package llc.itdev.incy.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import llc.itdev.incy.latency.ThemeViewModel

/**
 * Default used only where no IncyTheme ancestor provides a palette; it resolves the GREEN mode.
 */
val LocalColors = compositionLocalOf { ThemeColors.resolve(ThemeMode.GREEN) }
private val LocalFontFamily = compositionLocalOf { AppTypography.getDefaultFamily() }

@OptIn(ExperimentalTextApi::class)
@Composable
fun IncyTheme(
  themeViewModel: ThemeViewModel,
  disableFontSmoothing: Boolean = false,
  content: @Composable () -> Unit,
) {
  val mode    by themeViewModel.statusColor.collectAsState()
  val provider by themeViewModel.providerTheme.collectAsState()

  // An enabled provider theme wins over the mode. It starts from the DARK or LIGHT base, chosen by
  // its darkMode flag, and overrides base colours one by one. adaptTextForProvider then runs on
  // the merged palette.
  val colors = when {
    provider?.enabled == true -> {
      val base = ThemeColors.resolve(if (provider!!.darkMode) ThemeMode.DARK else ThemeMode.LIGHT)
      val p    = provider!!
      // Keeps the base colour whenever parseHexColor returns null, so a missing or unparsable hex
      // leaves that slot unchanged.
      fun c(hex: String?, fallback: Color) = HexColors.parseHexColor(hex) ?: fallback
      val accent = c(p.accent, base.accent)
      base.copy(
        accent          = accent,
        accentSecondary = c(p.accentSecondary,   base.accentSecondary),
        background      = c(p.background,        base.background),
        surface         = c(p.surface,           base.surface),
        card            = c(p.card,              base.card),
        textPrimary     = c(p.textPrimary,       base.textPrimary),
        textSecondary   = c(p.textSecondary,     base.textSecondary),
        textTertiary    = c(p.textSecondary,     base.textTertiary),
        isProviderTheme = true,
        providerAccentGradient = p.accentGradient,
        providerBgGradient = p.backgroundGradient,
      ).adaptTextForProvider()
    }
    else -> ThemeColors.resolve(mode)
  }

  // Chooses between the dark and light Material schemes below. Any mode other than DARK, LIGHT or
  // SYSTEM, such as GREEN, counts as dark. SYSTEM asks systemDark on every composition.
  val isDark = when {
    provider?.enabled == true -> provider!!.darkMode
    else -> when (mode) {
      ThemeMode.DARK   -> true
      ThemeMode.LIGHT  -> false
      ThemeMode.SYSTEM -> ThemeMode.systemDark()
      else             -> true
    }
  }

  // Both branches map the same palette fields, so only roles not listed here differ, and those
  // keep the defaults of darkColorScheme or lightColorScheme.
  val m3Scheme = if (isDark) darkColorScheme(
    primary                    = colors.accent,
    onPrimary                  = colors.onAccent,
    secondary                  = colors.accentSecondary,
    onSecondary                = ContrastUtils.contentColorFor(colors.accentSecondary),
    background                 = colors.background,
    onBackground               = colors.textPrimary,
    surface                    = colors.card,
    onSurface                  = colors.textPrimary,
    surfaceVariant             = colors.surface,
    onSurfaceVariant           = colors.textSecondary,
    error                      = colors.error,
    onError                    = colors.textPrimary,
  ) else lightColorScheme(
    primary                    = colors.accent,
    onPrimary                  = colors.onAccent,
    secondary                  = colors.accentSecondary,
    onSecondary                = ContrastUtils.contentColorFor(colors.accentSecondary),
    background                 = colors.background,
    onBackground               = colors.textPrimary,
    surface                    = colors.card,
    onSurface                  = colors.textPrimary,
    surfaceVariant             = colors.surface,
    onSurfaceVariant           = colors.textSecondary,
    error                      = colors.error,
    onError                    = colors.textPrimary,
  )

  // Keyed only on disableFontSmoothing, so the typography is rebuilt only when that flag flips, not
  // when the colours change.
  val typography = remember(disableFontSmoothing) {
    if (disableFontSmoothing) {
      // Tahoma without font smoothing, with full hinting and no subpixel positioning.
      val noSmoothing = PlatformTextStyle(
        spanStyle = null,
        paragraphStyle = PlatformParagraphStyle(
          FontRasterizationSettings(
            FontSmoothing.None,
            FontHinting.Full,
            false,
            false,
          ),
        ),
      )
      // The Tahoma family is swapped in first, and the no-smoothing platform style is then applied
      // to that result.
      AppTypography.withPlatformStyle(
        AppTypography.withFontFamily(AppTypography.getTypography(), AppTypography.getTahomaFamily()),
        noSmoothing,
      )
    } else {
      // With the flag off, the stock typography is used untouched.
      AppTypography.getTypography()
    }
  }

  // Chooses the same family that the typography uses for each flag value, so readers of
  // LocalFontFamily match MaterialTheme text.
  val fontFamily = if (disableFontSmoothing) AppTypography.getTahomaFamily() else AppTypography.getDefaultFamily()

  CompositionLocalProvider(
    LocalColors     provides colors,
    LocalFontFamily provides fontFamily,
  ) {
    // MaterialTheme sits inside the provider, so content sees both the custom palette and the
    // Material scheme built from it.
    MaterialTheme(colorScheme = m3Scheme, typography = typography, content = content)
  }
}
