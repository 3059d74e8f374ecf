/*
 * Lists opaque status colors as public constants, with no logic.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Color

object StatusColors {
    val success = Color(red = 0x00, green = 0x7A, blue = 0xFF, alpha = 0xFF)
    val warning = Color(red = 0x58, green = 0x56, blue = 0xD6, alpha = 0xFF)
    val info = Color(red = 0xE2, green = 0xE2, blue = 0xE7, alpha = 0xFF)
    /**
     * onAccent is pure opaque white.
     */
    val onAccent = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0xFF)
    val error = Color(red = 0xF2, green = 0xF2, blue = 0xF5, alpha = 0xFF)
    /**
     * The colors from highlight to caution are grays that get lighter in order, with a slightly
     * higher blue channel.
     */
    val highlight = Color(red = 0x1A, green = 0x1A, blue = 0x1A, alpha = 0xFF)
    val notice = Color(red = 0x5A, green = 0x5A, blue = 0x5E, alpha = 0xFF)
    val alert = Color(red = 0x76, green = 0x76, blue = 0x7C, alpha = 0xFF)
    val caution = Color(red = 0xBC, green = 0xBC, blue = 0xC4, alpha = 0xFF)
}
