/*
 * Mirrors window focus into LocaleState.enabled: it is true while the window has focus and false
 * once it loses focus.
 */
package llc.itdev.incy

import llc.itdev.incy.app.LocaleState
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class FocusStateListener internal constructor() : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent?) {
        LocaleState.enabled = true
    }

    override fun windowLostFocus(e: WindowEvent?) {
        LocaleState.enabled = false
    }
}
