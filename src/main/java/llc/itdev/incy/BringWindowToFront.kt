/*
 * Brings the window to the front and asks for focus, but only when the counter state is positive.
 * A zero or negative count does nothing.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import llc.itdev.incy.platform.OsDetector

internal class BringWindowToFront(
    private val windowScope: FrameWindowScope,
    private val countState: MutableState<Int>
) {
    fun run() {
        if (countState.value > 0) {
            if (OsDetector.isWindows) {
                // Briefly pinning the window on top lets it come to the front on Windows
                windowScope.window.isAlwaysOnTop = true
                windowScope.window.toFront()
                windowScope.window.requestFocus()
                // The pin is cleared at once, so the window does not stay above other windows.
                windowScope.window.isAlwaysOnTop = false
            } else {
                windowScope.window.toFront()
                windowScope.window.requestFocus()
            }
        }
    }

}
