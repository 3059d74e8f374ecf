/*
 * Handles each string that a second launch hands over: the show token only brings the window up,
 * and any other value is routed as a deep link before the window is shown.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.SingleInstance

internal class IpcLinkCollector(
    private val router: DeepLinkHandler,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (value == "__SHOW__") {
            SingleInstance.requestShow()
        } else {
            // The log shows the rewritten URL, but the router is given the value exactly as
            // received.
            AppLogger.info("Main", "Processing deep link from IPC: ${DeepLinkHandler.rewriteGithubUrl(value)}")
            router.handleDeepLink(value)
            SingleInstance.requestShow()
        }
    }
}
