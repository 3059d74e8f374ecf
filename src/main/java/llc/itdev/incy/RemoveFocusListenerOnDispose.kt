/*
 * When the effect is disposed, removes the given focus listener from the window, so focus changes
 * stop updating LocaleState.
 */
package llc.itdev.incy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class RemoveFocusListenerOnDispose(
    private val windowScope: FrameWindowScope,
    private val focusListener: FocusStateListener
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowFocusListener(focusListener)
    }
}
