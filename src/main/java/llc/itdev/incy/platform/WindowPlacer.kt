package llc.itdev.incy.platform

import java.awt.Rectangle

/**
 * Policy for re-applying a saved window placement onto the available screens.
 */
object WindowPlacer {
    /**
     * Validates [saved] against the available [screens]. Returns the geometry
     * to apply — re-anchored onto the screen containing the saved position if
     * it is still present, otherwise clamped onto the first usable screen — or
     * `null` if there is no usable saved geometry or no usable screens.
     */
    fun restore(saved: WindowGeometry?, screens: List<Rectangle>): WindowGeometry? {
        if (saved == null || !saved.isValid()) return null
        // Screens with zero or negative size are dropped so that clamping never targets them.
        val usable = screens.filter { it.width > 0 && it.height > 0 }
        if (usable.isEmpty()) return null

        // Only the saved top-left corner decides which screen contains the window.
        val target = usable.firstOrNull { it.contains(saved.x.toDouble(), saved.y.toDouble()) }
            ?: usable.first() // first usable screen as fallback

        // Width and height are capped to the target screen first so the x and y ranges below never
        // invert. For example, a saved width of 2500 on a screen at x 0 that is 1920 wide gives
        // width 1920, and x is then pinned to 0.
        val w = saved.width.coerceAtMost(target.width.toFloat())
        val h = saved.height.coerceAtMost(target.height.toFloat())
        val x = saved.x.coerceIn(target.x.toFloat(), (target.x + target.width - w))
        val y = saved.y.coerceIn(target.y.toFloat(), (target.y + target.height - h))
        return WindowGeometry(width = w, height = h, x = x, y = y)
    }
}
