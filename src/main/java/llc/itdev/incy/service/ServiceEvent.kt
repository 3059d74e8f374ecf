/*
 * Defines the events the service layer publishes for the UI to show or act on. Because the classes
 * are sealed data classes, a when over them is exhaustive and events compare by value.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.RoutingProfile

sealed class ServiceEvent {
    data class Info(val message: String) : ServiceEvent()
    data class Success(val message: String) : ServiceEvent()
    data class Error(val message: String) : ServiceEvent()
    data class VpnAction(val message: String) : ServiceEvent()
    /**
     * Carries the original link text for the add screen.
     */
    data class OpenAddContent(val text: String) : ServiceEvent()
    data class BackupReceived(val message: String) : ServiceEvent()
    data class RoutingImported(val message: String, val profile: RoutingProfile) : ServiceEvent()
    data class RoutingDisabled(val message: String) : ServiceEvent()
    data class TransportDisabled(val tweak: ProviderFeature) : ServiceEvent()
}

/** A transport feature a provider can switch off. */
enum class ProviderFeature { MUX, NOISES }
