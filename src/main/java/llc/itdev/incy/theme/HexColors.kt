package llc.itdev.incy.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.sin

object HexColors {
    /**
     * Returns null for null input, lengths other than 6 or 8 after an optional '#', or non-hex
     * digits.
     */
    fun parseHexColor(s: String?): Color? {
        if (s == null) return null
        val hex = s.removePrefix("#")
        return try {
            when (hex.length) {
                // Six digits are RRGGBB and get opaque alpha, e.g. "#336699" becomes 0xFF336699.
                6 -> Color(("FF$hex").toLong(16))
                // Eight digits are read as AARRGGBB.
                8 -> Color(hex.toLong(16))
                else -> null
            }
        } catch (e: Exception) { null }
    }

    // Start and end points of a line through the centre of a square of the given size, along the angle (0 = up).
    internal fun gradientOffsets(angleDegrees: Double, size: Float = 1000f): Pair<Offset, Offset> {
        // Example: 90 degrees with size 1000 gives dx=1, dy≈0, so the line runs from (0,500) to
        // (1000,500).
        val radians = Math.toRadians(angleDegrees)
        val dx = sin(radians).toFloat()
        val dy = -cos(radians).toFloat()
        val half = size / 2f
        return Offset(half - dx * half, half - dy * half) to Offset(half + dx * half, half + dy * half)
    }
}
