/*
 * Runs the given action, then reads the selected config and reports whether a connection attempt
 * starts.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.first
import llc.itdev.incy.domain.model.VLESSConfig

class ConnectSelectedServerJob(
    private val action: suspend () -> Unit,
    private val service: DeepLinkHandler,
    private val onConfig: (VLESSConfig) -> Unit,
) {

    suspend fun run(): ServiceEvent? {
        action()

        val config = service.connectionStore.selectedConfig.first()
        return when {
            // When the handler is not idle, this returns null and skips onConfig, even if a config
            // is selected.
            !service.isIdleState() -> null
            config == null -> ServiceEvent.Error("No server selected")
            else -> {
                onConfig(config)
                ServiceEvent.VpnAction("Connecting...")
            }
        }
    }
}
