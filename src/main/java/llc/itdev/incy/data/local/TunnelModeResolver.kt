/*
 * Picks the tunnel mode string: SYSTEM_PROXY when any of the SteamOS, Flatpak or Snap flags is
 * true, otherwise TUN.
 */
package llc.itdev.incy.data.local

import llc.itdev.incy.platform.EndpointResolver

object TunnelModeResolver {
    fun resolveTunnelMode(): String {
        return when {
            EndpointResolver.isSteamOS || EndpointResolver.isFlatpak || EndpointResolver.isSnap -> "SYSTEM_PROXY"
            else -> "TUN"
        }
    }
}
