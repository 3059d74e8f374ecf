package llc.itdev.incy.data.local

import llc.itdev.incy.platform.PrivilegeEscalation

object TunnelModeResolver {
    fun resolveTunnelMode(): String {
        return when {
            // These sandboxed or restricted environments get a system proxy instead of a TUN
            // device.
            PrivilegeEscalation.isSteamOS || PrivilegeEscalation.isFlatpak || PrivilegeEscalation.isSnap -> "SYSTEM_PROXY"
            else -> "TUN"
        }
    }
}
