/*
 * Holds a serializable window size and position, and checks that all values are finite and the
 * size is at least 200 by 200.
 */
package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

@Serializable
data class WindowGeometry(
    val width: Float,
    val height: Float,
    val x: Float,
    val y: Float,
) {
    fun isValid(): Boolean {
        val fields = listOf(width, height, x, y)
        // Position is only checked here, so any finite x or y, even negative, passes.
        if (!fields.all { it.isFinite() }) return false
        return width >= 200f &&
            height >= 200f
    }
}
