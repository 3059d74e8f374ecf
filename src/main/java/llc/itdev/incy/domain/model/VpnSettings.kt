/*
 * Holds VPN, proxy, DNS, TUN and routing options as an immutable value whose constructor defaults
 * act as the baseline configuration. Two getters hide the stored SOCKS5 credentials unless auth is
 * on. resolveExcludedRoutes turns the free-text excludedRoutes field into a route list, first
 * dropping the default private ranges when LAN traffic goes via the proxy, then optionally adding
 * the hotspot subnet.
 */
package llc.itdev.incy.domain.model

data class VpnSettings(

    val useMux: Boolean = false,

    val muxConcurrency: Int = 8,

    val muxXudpConcurrency: Int = 16,

    val muxXudpProxyUDP443: String = "reject",

    val useFragmentation: Boolean = false,

    val fragmentPackets: String = "tlshello",

    val fragmentLength: String = "100-200",

    val fragmentInterval: String = "10-20",

    val useNoises: Boolean = false,
    val noiseType: String = "rand",
    val noisePacket: String = "50-100",
    val noiseDelay: String = "10-16",

    val preferredIPType: String = "auto",
    val enableSniffing: Boolean = true,

    val connectionIdleTimeout: Int = 300,
    val tcpMaxConnections: Int = 256,
    val udpMaxConnections: Int = 128,

    val remoteDNS: String = "https://1.1.1.1/dns-query",
    val domesticDNS: String = "8.8.8.8",
    val enableFakeDNS: Boolean = false,

    val logLevel: String = "error",
    val logFilePath: String? = null,

    val geoFilesAvailable: Boolean = true,

    val killSwitch: Boolean = false,
    val captureSystemDns: Boolean = true,
    val disconnectOnSleep: Boolean = false,

    val excludedRoutes: String = PRIVATE_CIDRS_TEXT,
    val allowLanConnections: Boolean = true,

    val allowLanHotspot: Boolean = false,

    val customProxyBypass: String = "",

    val allowLanViaProxy: Boolean = false,

    val outboundInterface: String? = null,

    val soMark: Int = 0,

    val perAppProxyEnabled: Boolean = false,
    val perAppProxyMode: String = "bypass",
    val perAppProxyApps: List<String> = emptyList(),

    val perAppProxyMatchModes: Map<String, String> = emptyMap(),

    val socks5AuthEnabled: Boolean = false,
    val socks5Username: String? = null,
    val socks5Password: String? = null,
    val socks5BlockUdp: Boolean = false,
    val httpAuthEnabled: Boolean = false,
    val socksPort: Int = 10808,

    val useXrayTun: Boolean = true,

    val internalMappedDNS: Boolean = false,

    val tunMtu: Int? = null,
    val tunIpv4Address: String = "198.18.0.1/16",
    val tunIpv6Address: String? = "fc00::1/64"
) {

    // Yields null whenever socks5AuthEnabled is false, so credentials stay stored but unused until
    // auth is re-enabled.
    val socks5Username_effective: String?
        get() = if (socks5AuthEnabled) socks5Username else null

    val socks5Password_effective: String?
        get() = if (socks5AuthEnabled) socks5Password else null

    // Non-empty, non-comment lines of excludedRoutes, adjusted for LAN-via-proxy and hotspot settings.
    fun resolveExcludedRoutes(): List<String> {
        val result = excludedRoutes.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toMutableList()
        if (allowLanViaProxy) {
            result.removeAll(PRIVATE_CIDRS.toSet())
        }
        if (allowLanHotspot && !allowLanViaProxy) {
            // The membership check avoids a duplicate when the user already listed this range.
            if ("172.20.10.0/28" !in result) result += "172.20.10.0/28"
        }
        return result
    }

    companion object {
        private val PRIVATE_CIDRS = listOf(
            "10.0.0.0/8",
            "100.64.0.0/10",
            "172.16.0.0/12",
            "192.168.0.0/16",
            "169.254.0.0/16",
            "224.0.0.0/4",
            "255.255.255.255"
        )
        /**
         * Must hold the same entries as PRIVATE_CIDRS, or the default text would not be fully
         * stripped when allowLanViaProxy is set.
         */
        private const val PRIVATE_CIDRS_TEXT =
            "10.0.0.0/8\n" +
            "100.64.0.0/10\n" +
            "172.16.0.0/12\n" +
            "192.168.0.0/16\n" +
            "169.254.0.0/16\n" +
            "224.0.0.0/4\n" +
            "255.255.255.255"
    }
}
