package llc.itdev.incy.ui.settings

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import llc.itdev.incy.latency.ServerImportViewModel

/**
 * Key event handler for the server import input field.
 *
 * Enter without Shift is always consumed; the import only runs on KeyDown
 * while [enabled] is true. Shift+Enter is not consumed by this handler.
 */
internal class EnterKeyHandler(
    private val enabled: Boolean,
    private val viewModel: ServerImportViewModel,
    private val focusManager: FocusManager,
    private val onEscape: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.key == Key.Enter ||
            event.key == Key.NumPadEnter ||
            event.utf16CodePoint == '\n'.code

        val isTab = event.key == Key.Tab || event.utf16CodePoint == '\t'.code

        return when {
            // Shift+Enter falls through to the later branches and ends as unconsumed, so the field
            // can still handle it, for example as a newline.
            isEnter && !event.isShiftPressed -> {
                // Trigger import on KeyDown only when enabled; the event is consumed either way.
                if (event.type == KeyEventType.KeyDown && enabled) {
                    viewModel.importInput()
                }
                true
            }

            // Tab is consumed so it moves focus instead of inserting a tab character.
            isTab -> {
                // Tab key: focus navigation (Shift+Tab moves backwards)
                if (event.type == KeyEventType.KeyDown) {
                    val direction =
                        if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                    focusManager.moveFocus(direction)
                }
                true
            }

            // Only KeyDown is consumed; Escape KeyUp returns false.
            event.key == Key.Escape && event.type == KeyEventType.KeyDown -> {
                // Escape key: delegate to the caller's callback
                onEscape()
                true
            }

            else -> false
        }
    }
}
