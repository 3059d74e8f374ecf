/*
 * Holds surface colors as constants, with no logic: two opaque tints, near-black grays, and white
 * at falling opacity.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.graphics.Color

internal object SurfaceColors {
    val neutral = Color(red = 0xB8, green = 0xD9, blue = 0x4A, alpha = 0xFF)
    val neutralStrong = Color(red = 0x2E, green = 0xCC, blue = 0x71, alpha = 0xFF)
    
    /**
     * These three are private, so code outside this object cannot read them.
     */
    private val neutralLight = Color(red = 0x66, green = 0xD9, blue = 0xA6, alpha = 0xFF)
    private val neutralBright = Color(red = 0x1A, green = 0xBC, blue = 0x9C, alpha = 0xFF)
    private val neutralDark = Color(red = 0x0A, green = 0x0A, blue = 0x0A, alpha = 0xFF)
    
    /**
     * The public near-black grays get lighter in the order medium (0x05), soft (0x0F), faint
     * (0x15).
     */
    val neutralMedium = Color(red = 0x05, green = 0x05, blue = 0x05, alpha = 0xFF)
    val neutralSoft = Color(red = 0x0F, green = 0x0F, blue = 0x0F, alpha = 0xFF)
    val neutralFaint = Color(red = 0x15, green = 0x15, blue = 0x15, alpha = 0xFF)
    /**
     * neutralWhite is opaque; the next three keep white RGB with alpha 0x99, 0x59 and 0x0F, so
     * each is more transparent than the last.
     */
    val neutralWhite = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0xFF)
    val neutralMuted = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0x99)
    val neutralSubtle = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0x59)
    val neutralFaintest = Color(red = 0xFF, green = 0xFF, blue = 0xFF, alpha = 0x0F)
}
