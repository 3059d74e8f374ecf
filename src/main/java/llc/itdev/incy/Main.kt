package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.VpnViewModel
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.VisibilityState
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.VpnConnectionManager

// Connects to the given config only while disconnected.
private fun autoConnect(config: VLESSConfig, connector: VpnViewModel) {
    // Any state other than disconnected, including connecting, skips the call, so an existing
    // session is never replaced.
    if (VpnConnectionManager.connectionState.value != ConnectionState.DISCONNECTED) return
    AppLogger.info("Main", "Auto-connecting to: ${config.displayName()}")
    connector.connect(config)
}

/** Suspends until the active config is non-null and returns it. */
private suspend fun awaitActiveConfig(connector: VpnViewModel): VLESSConfig =
    connector.activeConfig.filterNotNull().first()

/** Debounce-tracks the window geometry and persists it once movement settles. */
private suspend fun trackWindowGeometry(windowState: WindowState, preferences: PreferencesManager) {
    snapshotFlow { windowState.currentGeometry() }
        .filterNotNull()
        .collectLatest {
            // collectLatest cancels this delay on each new geometry, so only a position held for
            // 400 ms is saved.
            delay(400L)
            preferences.saveWindowGeometry(it)
        }
}

/** While visible, keeps the window alive; on Windows, a window hidden for five
 *  minutes is released so its GPU surface is freed. */
private suspend fun releaseHiddenWindow(visibleState: MutableState<Boolean>, windowAlive: MutableState<Boolean>) {
    // Becoming visible marks the window alive again, so a released window is recreated on show.
    if (visibleState.value) {
        windowAlive.value = true
        return
    }
    if (OsDetector.isWindows() && windowAlive.value) {
        // 300000 ms is five minutes; if the caller cancels this call on a visibility change, the
        // release is skipped.
        delay(300000L)
        AppLogger.info("Render", "Releasing the hidden window and its GPU surface")
        windowAlive.value = false
    }
}

/** Mirrors [shouldRender] into [VisibilityState]. `snapshotFlow` emits only when
 *  the value changes. */
private suspend fun trackRenderVisibility(windowState: WindowState, visibleState: MutableState<Boolean>) {
    snapshotFlow { windowState.shouldRender(visible = visibleState.value) }
        .collect { render -> VisibilityState.set(render) }
}

/**
 * Whether the window content should render: visible (not hidden to tray via the
 * visible state) and not minimized.
 */
private fun WindowState.shouldRender(visible: Boolean): Boolean {
    // A minimized window counts as not rendering even while its visible state is true.
    val renderable = visible && !isMinimized
    return renderable
}
