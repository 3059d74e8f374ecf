/*
 * When the effect is disposed, stores the window's current geometry through the preferences
 * manager. If currentGeometry returns null, nothing is saved.
 */
package llc.itdev.incy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.WindowState
import llc.itdev.incy.data.local.PreferencesManager

class SaveGeometryOnDispose(
    private val preferences: PreferencesManager,
    private val windowState: WindowState
) : DisposableEffectResult {
    override fun dispose() {
        windowState.currentGeometry()?.let(preferences::saveWindowGeometry)
    }
}
