/*
 * Paints the window frame in the theme's background color and asks for a transparent title bar.
 * Any exception is swallowed, so a failure leaves the window as it was.
 */
package llc.itdev.incy

import androidx.compose.ui.window.FrameWindowScope
import llc.itdev.incy.theme.ThemeColors

internal class ApplyWindowBackground(
    private val backgroundColor: ThemeColors,
    private val windowScope: FrameWindowScope
) {
    fun run() {
        try {
            val background = backgroundColor.background
            // Convert the Compose color (0..1 channels) to an AWT color (0..255 channels)
            val awtColor = java.awt.Color(
                (background.red * 255).toInt(),
                (background.green * 255).toInt(),
                (background.blue * 255).toInt()
            )
            // The safe call skips this step when there is no root pane, but the background below
            // is still set.
            windowScope.window.rootPane?.putClientProperty(
                "apple.awt.transparentTitleBar",
                true
            )
            windowScope.window.background = awtColor
        } catch (_: Exception) {
        }
    }

}
