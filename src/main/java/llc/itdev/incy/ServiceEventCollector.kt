/*
 * Collects the router's event state. Each non-null ServiceEvent becomes a notice and may also
 * change stored settings or open the import flow, and is then passed back to router.resetState. A
 * null emission does nothing.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.latency.ServerImportViewModel
import llc.itdev.incy.presentation.ui.components.Notifier
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.ProviderFeature
import llc.itdev.incy.service.ServiceEvent
import llc.itdev.incy.service.SingleInstance
import org.koin.java.KoinJavaComponent

/** Turns a `ServiceEvent` into a notice, applies its side effects and then clears it. */
internal class ServiceEventCollector(
    private val preferences: PreferencesManager,
    private val router: DeepLinkHandler,
) : FlowCollector<ServiceEvent?> {

    override suspend fun emit(value: ServiceEvent?) = handleEvent(event = value)

    private suspend fun handleEvent(event: ServiceEvent?) {
        when (event) {
            is ServiceEvent.Success -> Notifier.show(event.message)
            is ServiceEvent.Info -> Notifier.showInfo(event.message)
            is ServiceEvent.OpenAddContent -> {
                // The view model is looked up from Koin when the event arrives, not injected. The
                // window is raised after the link is handed over.
                KoinJavaComponent.get<ServerImportViewModel>(ServerImportViewModel::class.java).onPastedLink(event.text)
                SingleInstance.requestShow()
            }
            is ServiceEvent.RoutingImported -> Notifier.show(event.message)
            is ServiceEvent.RoutingDisabled -> {
                // The setting is written before the notice appears, so it is already off when the
                // user reads the message.
                preferences.setRoutingEnabled(false)
                Notifier.show(event.message)
            }
            is ServiceEvent.TransportDisabled -> when (event.tweak) {
                ProviderFeature.MUX -> {
                    preferences.setMuxEnabled(false)
                    Notifier.show("Mux disabled by provider")
                }
                ProviderFeature.NOISES -> {
                    preferences.setNoisesEnabled(false)
                    Notifier.show("Noises disabled by provider")
                }
            }
            is ServiceEvent.BackupReceived -> Notifier.show(event.message)
            is ServiceEvent.VpnAction -> Notifier.showInfo(event.message)
            is ServiceEvent.Error -> Notifier.showError(event.message)
            null -> Unit
        }
        // The reset comes after every side effect above has finished, including suspending
        // preference writes.
        if (event != null) {
            router.resetState(event = event)
        }
    }


}
