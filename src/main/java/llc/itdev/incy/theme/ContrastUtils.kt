/*
 * Picks legible foreground colors. contentColorFor makes a quick black-or-white choice from
 * luminance. ensureContrast measures a color against a list of backgrounds with minContrastRatio.
 * If the worst ratio is below 4.5, it blends the color toward white or black until it passes.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

internal object ContrastUtils {
    fun contentColorFor(color: Color): Color {
        val luminance = color.luminance()
        // 0.179 is about the luminance where black and white text reach equal contrast: (0.179 +
        // 0.05) / 0.05 ≈ 1.05 / (0.179 + 0.05) ≈ 4.58.
        return if (luminance > 0.179f) Color.Black else Color.White
    }

    // Worst contrast ratio of the color against each background tinted slightly towards it.
    private fun minContrastRatio(color: Color, colors: List<Color>): Float {
        // Throwing keeps an empty list from returning infinity, which would let ensureContrast
        // accept any color.
        if (colors.isEmpty()) throw NoSuchElementException()
        val steps = listOf(0f, 0.10f, 0.18f)
        var worstRatio = Float.POSITIVE_INFINITY
        for (bg in colors) {
            for (step in steps) {
                val blended = lerp(bg, color, step)
                // compositeOver counts a translucent color as drawn over the tinted background, so
                // lower alpha lowers the ratio.
                val containerLuminance = color.compositeOver(blended).luminance()
                val blendedLuminance = blended.luminance()
                val lighter = max(containerLuminance, blendedLuminance)
                val darker = min(containerLuminance, blendedLuminance)
                // This is the WCAG contrast formula; for example, white on black gives 1.05 / 0.05
                // = 21.
                val ratio = (lighter + 0.05f) / (darker + 0.05f)
                worstRatio = min(worstRatio, ratio)
            }
        }
        return worstRatio
    }

    fun ensureContrast(color: Color, colors: List<Color>): Color {
        val minRatio = 4.5f
        val initial = minContrastRatio(color, colors)
        if (initial >= minRatio) return color

        val whiteRatio = minContrastRatio(Color.White, colors)
        val blackRatio = minContrastRatio(Color.Black, colors)
        val target = if (whiteRatio >= blackRatio) Color.White else Color.Black

        // Alpha is set to 1 so the blends are measured as opaque; a faint input might otherwise
        // never reach 4.5.
        val baseAlpha = color.copy(alpha = 1f)
        val steps = 100
        // Tries mixes from 1% to 100% toward the target and returns the first that passes; if none
        // passes, the target itself is returned.
        for (i in 1..steps) {
            val t = i / steps.toFloat()
            val mixed = lerp(baseAlpha, target, t)
            val ratio = minContrastRatio(mixed, colors)
            if (ratio >= minRatio) return mixed
        }
        return target
    }
}
