package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import llc.itdev.incy.domain.model.BackgroundGradientData
import llc.itdev.incy.domain.model.GradientData

/**
 * Colors of a theme mode, optionally branded by a provider
 */
data class ThemeColors(
    val theme: ThemeMode,
    val accent: Color,
    val accentSecondary: Color,
    val background: Color,
    val card: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val border: Color,
    val success: Color = SemanticColors.success,
    val warning: Color = SemanticColors.warning,
    val error: Color = SemanticColors.error,
    /** Whether this is a provider-branded theme */
    val isProviderTheme: Boolean = false,
    /** Provider-specific accent gradient (GradientData) */
    val providerAccentGradient: GradientData? = null,
    /** Provider-specific background gradient (BackgroundGradientData) */
    val providerBgGradient: BackgroundGradientData? = null,
) {

    companion object {
        /**
         * Resolve SYSTEM to DARK or LIGHT and build the colors for the mode.
         * Modes without their own palette fall back to DARK.
         */
        tailrec fun resolve(mode: ThemeMode): ThemeColors {
            val resolved = when (mode) {
                // SYSTEM is resolved on every call, so the result follows the device setting at
                // call time and is never cached here.
                ThemeMode.SYSTEM -> if (ThemeMode.isSystemDark()) ThemeMode.DARK else ThemeMode.LIGHT
                else -> mode
            }

            // Any mode without a palette here recurses once with DARK; that call cannot reach this
            // branch again, so the tailrec always ends.
            return when (resolved) {
                ThemeMode.DARK -> ThemeColors(
                    theme = resolved,
                    accent = BrandColors.primary,
                    accentSecondary = BrandColors.onPrimary,
                    background = BrandColors.secondary,
                    card = BrandColors.onSecondary,
                    surface = BrandColors.tertiary,
                    textPrimary = BrandColors.surface,
                    textSecondary = BrandColors.surfaceMuted,
                    textTertiary = BrandColors.surfaceSubtle,
                    border = BrandColors.surfaceFaint
                )
                ThemeMode.GREEN -> ThemeColors(
                    theme = resolved,
                    accent = SurfaceColors.neutral,
                    accentSecondary = SurfaceColors.neutralStrong,
                    background = SurfaceColors.neutralMedium,
                    card = SurfaceColors.neutralSoft,
                    surface = SurfaceColors.neutralFaint,
                    textPrimary = SurfaceColors.neutralWhite,
                    textSecondary = SurfaceColors.neutralMuted,
                    textTertiary = SurfaceColors.neutralSubtle,
                    border = SurfaceColors.neutralFaintest
                )
                ThemeMode.LIGHT -> ThemeColors(
                    theme = resolved,
                    accent = StatusColors.success,
                    accentSecondary = StatusColors.warning,
                    background = StatusColors.info,
                    card = StatusColors.onAccent,
                    surface = StatusColors.error,
                    textPrimary = StatusColors.highlight,
                    textSecondary = StatusColors.notice,
                    textTertiary = StatusColors.alert,
                    border = StatusColors.caution
                )
                else -> resolve(ThemeMode.DARK)
            }
        }
    }

    // ========== Contrast-Aware Color Helpers ==========

    /**
     * Get content color (text/icon) that has proper contrast with the accent color.
     * Use this for text/icons displayed on accent-colored backgrounds.
     */
    val onAccent: Color
        get() = ContrastUtils.contentColorFor(accent)

    /**
     * Get the accent color with adaptive adjustments for provider themes.
     * Ensures the color is visible in the current theme context.
     */
    val adaptedAccent: Color
        get() = applyProviderGradient(accent)

    /**
     * Get the secondary accent with adaptive adjustments for provider themes.
     */
    val adaptedAccentSecondary: Color
        get() = applyProviderGradient(accentSecondary)

    /**
     * Adapt a color for provider-specific theme contexts.
     * Provider colors are ensured to be legible against the theme's surface/background.
     */
    private fun applyProviderGradient(color: Color): Color {
        // Non-provider themes keep their palette as is, since those built-in colors are not run
        // through contrast checks.
        if (!isProviderTheme) return color
        // The color is checked against all three base layers because provider text and accents may
        // sit on any of them.
        return ContrastUtils.ensureContrast(color, listOf(background, card, surface))
    }

    /**
     * Create accent gradient from solid accent colors.
     * Supports custom gradients from GradientData (provider themes).
     */
    val accentGradient: Brush
        get() {
            val grad = providerAccentGradient
            // Fewer than two stops cannot form a gradient, so a null or short provider gradient
            // falls through to the theme defaults below.
            if (grad != null && grad.stops.size >= 2) {
                // Stops are sorted by position because the brush expects positions in ascending
                // order, whatever order the provider lists them in.
                val sortedStops = grad.stops.sortedWith(compareBy { it.position })
                val stops = sortedStops.map { stop ->
                    stop.position.toFloat() to (HexColors.parseHexColor(stop.color) ?: accent)
                }.toTypedArray()
                // The angle is turned into start and end offsets, so the same GradientData renders
                // with the same direction wherever this brush is used.
                val (start, end) = HexColors.gradientOffsets(grad.angle)
                return Brush.linearGradient(colorStops = stops, start = start, end = end)
            }

            // The built-in green sweep is used only when no provider accent gradient applied and
            // the theme is not provider-branded.
            if (theme == ThemeMode.GREEN && !isProviderTheme) {
                val (start, end) = HexColors.gradientOffsets(135.0)
                return Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to Color(0xFFB8D94A),
                        0.5f to Color(0xFF7CB342),
                        1f to Color(0xFF4CAF50)
                    ),
                    start = start,
                    end = end
                )
            }
            // Two colors with no positions are spread evenly along the default diagonal of
            // linearGradient.
            return Brush.linearGradient(listOf(accent, accentSecondary))
        }

    /**
     * Create gold color
     */
    val goldColor: Color get() = Color(0.79f, 0.66f, 0.3f)

    /**
     * Get accent with opacity
     */
    val accentGlow: Color get() = accent.copy(alpha = 0.18f)

    /**
     * Get accent with full transparency
     */
    val accentTransparent: Color get() = accent.copy(alpha = 0f)

    /**
     * Gradient for backgrounds.
     * Supports custom gradients from BackgroundGradientData (provider themes).
     */
    val backgroundBrush: Brush
        get() {
            val grad = providerBgGradient
            // A background gradient also needs enabled set; with it false, the provider solid
            // background below is used even when stops exist.
            if (grad != null && grad.enabled && grad.stops.size >= 2) {
                val sortedStops = grad.stops.sortedWith(compareBy { it.position })
                val stops = sortedStops.map { stop ->
                    stop.position.toFloat() to (HexColors.parseHexColor(stop.color) ?: background)
                }.toTypedArray()
                val (start, end) = HexColors.gradientOffsets(grad.angle)
                return Brush.linearGradient(colorStops = stops, start = start, end = end)
            }

            // Fallback for provider theme with no custom gradient
            if (isProviderTheme) {
                return Brush.verticalGradient(
                    listOf(background, background.copy(alpha = 0.95f))
                )
            }

            // The built-in themes use fixed dark or light gradient values rather than the palette
            // background color.
            return when (theme) {
                ThemeMode.GREEN -> Brush.verticalGradient(
                    listOf(Color(0xFF0A0A0A), Color(0xFF050505))
                )
                ThemeMode.LIGHT -> Brush.verticalGradient(
                    listOf(Color(0xFFF6F7F8), Color(0xFFEBEDF0))
                )
                else -> Brush.verticalGradient(
                    listOf(Color(0xFF141417), Color(0xFF0A0A0D))
                )
            }
        }

    /**
     * Card gradient
     */
    val cardBrush: Brush
        get() = if (isProviderTheme) {
            // The card uses the same near-solid fade as the provider background, based on the
            // provider card color.
            Brush.linearGradient(listOf(card, card.copy(alpha = 0.95f)))
        } else when (theme) {
            ThemeMode.GREEN -> Brush.linearGradient(listOf(Color(0xFF151515), Color(0xFF0F0F0F)))
            ThemeMode.LIGHT -> Brush.linearGradient(listOf(Color.White, Color(0xFFFAFAFB)))
            else -> Brush.linearGradient(listOf(Color(0xFF212123), Color(0xFF17171A)))
        }

    // ========== Typography-Aware Color Helpers ==========

    /**
     * Apply provider gradient adaptations to all text colors at once.
     * Returns a copy with adapted text colors based on the theme's background/card/surface.
     */
    fun adaptTextForProvider(): ThemeColors {
        // Returns the same instance for non-provider themes, so callers can apply this to any
        // theme without checking first.
        if (!isProviderTheme) return this
        return copy(
            textPrimary = applyProviderGradient(textPrimary),
            textSecondary = applyProviderGradient(textSecondary),
            textTertiary = applyProviderGradient(textTertiary)
        )
    }
}
