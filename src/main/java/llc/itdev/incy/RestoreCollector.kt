package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Brings the window back on a show request: makes it visible, un-minimizes it
 * and bumps the restore counter.
 */
internal class WindowVisibilityCollector(
    private val windowState: WindowState,
    private val visibleState: MutableState<Boolean>,
    private val restoreCount: MutableState<Int>,
) : FlowCollector<Unit> {
    /**
     * Order matters little, but all three steps are needed: visibility alone leaves a minimized
     * window hidden from view.
     */
    override suspend fun emit(value: Unit) {
        visibleState.value = true
        windowState.isMinimized = false
        // The counter changes on every request, so observers react even when the window was
        // already visible.
        restoreCount.value = restoreCount.value + 1
    }
}
