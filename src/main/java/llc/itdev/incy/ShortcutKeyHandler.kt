/*
 * Maps Ctrl or Cmd shortcuts to view model actions and returns true only when it handles the
 * event.
 */
package llc.itdev.incy

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import llc.itdev.incy.latency.VpnViewModel

internal class ShortcutKeyHandler(
    private val actions: VpnViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and keys pressed without Ctrl or Meta return false, so other handlers
        // still receive them.
        if (!(event.isCtrlPressed || event.isMetaPressed) || event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Ctrl+K or Cmd+K toggles the connection, and Ctrl+R or Cmd+R refreshes.
            Key.K -> {
                actions.toggleConnection(); true
            }

            Key.R -> {
                actions.refresh(); true
            }

            else -> false
        }
    }
}
