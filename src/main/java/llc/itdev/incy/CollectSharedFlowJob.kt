/*
 * Collects SingleInstance.showSignals into a WindowVisibilityCollector built on the given states.
 * run suspends until the flow completes or the coroutine is cancelled.
 */
package llc.itdev.incy

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import llc.itdev.incy.service.SingleInstance

internal class CollectSharedFlowJob(
    private val windowState: WindowState, private val flagState: MutableState<Boolean>,
    private val countState: MutableState<Int>
) {
    suspend fun run() {
        SingleInstance.showSignals.collect(
            WindowVisibilityCollector(
                windowState,
                flagState,
                countState
            )
        )
    }

}
