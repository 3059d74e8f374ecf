/*
 * Stops the wrapped AppIndicatorTray when the Compose effect holding this handle is disposed.
 */
package llc.itdev.incy.platform

import androidx.compose.runtime.DisposableEffectResult

class TrayStopHandle(private val tray: AppIndicatorTray) : DisposableEffectResult {
    override fun dispose() = tray.stop()
}
