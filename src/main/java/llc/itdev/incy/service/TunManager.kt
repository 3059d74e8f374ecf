package llc.itdev.incy.service

import llc.itdev.incy.domain.model.VLESSConfig

/** The TUN side of a connection, as [VpnConnectionManager] drives it on each OS. Failures are thrown. */
interface TunManager {
    /** Routes the system through the running core ([configJson]); [tag] is the server's host. */
    suspend fun start(
        configJson: String,
        tag: String,
        bypassLan: Boolean,
        blockQuic: Boolean,
        bypassApps: List<String>,
        bypassRoutes: List<String>,
        allowIpv6: Boolean,
        killSwitch: Boolean,
        serverIp: String?,
        primaryDns: String,
        secondaryDns: String?,
        domesticDns: String?,
        dnsStrategy: String,
    )

    /** Starts SSTP, OpenConnect or AmneziaWG on their own; false when the user cancelled the sign-in. */
    suspend fun startProtocol(config: VLESSConfig): Boolean =
        throw UnsupportedOperationException("${config.protocol.displayName} is not supported on this platform")

    /**
     * Ends a connection begun by start or startProtocol. Like every member here, it reports
     * failure by throwing.
     */
    suspend fun stop()
}
