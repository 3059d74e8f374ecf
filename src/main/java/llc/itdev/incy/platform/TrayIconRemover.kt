/*
 * Removes the wrapped AWT tray icon from the system tray when its Compose effect is disposed.
 */
package llc.itdev.incy.platform

import androidx.compose.runtime.DisposableEffectResult

import java.awt.SystemTray
import java.awt.TrayIcon

class TrayIconRemover(private val trayIcon: TrayIcon) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Any Throwable is swallowed, so dispose never throws.
            SystemTray.getSystemTray().remove(trayIcon)
        } catch (_: Throwable) {
        }
    }
}
