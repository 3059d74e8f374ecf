/*
 * Holds the app's brand colors as constant Color values built from 0–255 channels, with no logic.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Color

internal object BrandColors {
    val primary = Color(red = 0x66, green = 0x99, blue = 0xFF, alpha = 0xFF)
    val onPrimary = Color(red = 0x94, green = 0x70, blue = 0xDB, alpha = 0xFF)
    val secondary = Color(red = 0x12, green = 0x12, blue = 0x14, alpha = 0xFF)
    val onSecondary = Color(red = 0x1C, green = 0x1C, blue = 0x1E, alpha = 0xFF)
    val tertiary = Color(red = 0x24, green = 0x24, blue = 0x26, alpha = 0xFF)
    val surface = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0xFF)
    /**
     * These three surface variants share white RGB and differ only in alpha (0xB3, 0x73, 0x1A), so
     * each lets more of the background show through.
     */
    val surfaceMuted = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0xB3)
    val surfaceSubtle = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0x73)
    val surfaceFaint = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0x1A)
}
