/*
 * About one second after start, logs the window's render details and a memory snapshot, but only
 * if the visible state was true.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import llc.itdev.incy.platform.ProcessMemoryDiagnostics
import llc.itdev.incy.platform.RenderDiagnostics
import llc.itdev.incy.service.AppLogger
import kotlinx.coroutines.delay

internal class LogWindowShown(
    private val windowScope: FrameWindowScope,
    private val visibleState: MutableState<Boolean>
) {
    suspend fun run() {
        // The flag is read only once, before the delay, so a later change does not stop the log.
        if (!visibleState.value) return
        delay(1000)
        AppLogger.info(
            "Render",
            "Window shown: ${
                RenderDiagnostics.describe(windowScope.window)
            } ${ProcessMemoryDiagnostics.snapshot()}"
        )
    }


}
