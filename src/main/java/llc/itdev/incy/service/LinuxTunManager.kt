/*
 * Implements the Linux side of TunManager by delegation. start first prepares the host through
 * TunnelFacade, then hands the core config to XrayHelper; any failed Result aborts it through
 * getOrThrow. startProtocol optionally runs an OpenConnect sign-in, then starts StandaloneEngine
 * and turns every failure into an exception. stop only stops StandaloneEngine.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CancellationException
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.TunnelFacade
import org.json.JSONObject

/** Linux TUN: the root helper runs the core on the TUN device; SSTP/OpenConnect/AmneziaWG run in [StandaloneEngine]. */
class LinuxTunManager : TunManager {
    override suspend fun start(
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
    ) {
        // With the kill switch on, engage must succeed before the tunnel is started. Its DNS list
        // drops a blank primary and a null secondary, so it can be empty.
        if (killSwitch) {
            TunnelFacade.engage(
                serverIp,
                serverPortOf(configJson),
                bypassLan,
                listOfNotNull(primaryDns.takeIf { it.isNotBlank() }, secondaryDns),
            ).getOrThrow()
        } else {
            // Without the kill switch, earlier host state is recovered instead, and a failure here
            // also stops the connect.
            TunnelFacade.recoverBeforeLinuxConnect().getOrThrow()
        }
        // The tunnel gets DNS only when a primary DNS server is set.
        XrayHelper.startTunnel(configJson, tag, bypassRoutes, enableDns = primaryDns.isNotBlank()).getOrThrow()
    }

    override suspend fun startProtocol(config: VLESSConfig): Boolean {
        try {
            // Only OpenConnect performs a sign-in; every other protocol starts with empty auth.
            val auth = if (config.protocol == ProxyProtocol.OPENCONNECT) {
                // Without a fetcher the connection proceeds with empty auth.
                val fetcher = VpnConnectionManager.currentRemoteFetcher()
                if (fetcher != null) StandaloneEngine.runOpenConnectAuth(config, fetcher) else ""
            } else {
                ""
            }
            // A null auth result (the user cancelled) ends the attempt without an error.
            if (auth == null) return false
            // A non-null return from start is an error message.
            StandaloneEngine.start(config, auth)?.let { throw IllegalStateException(it) }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            throw IllegalStateException(e.message ?: "Ошибка подключения", e)
        }
    }

    override suspend fun stop() {
        StandaloneEngine.stop()
    }

    /**
     * Reads the port from the first outbound: vnext[0].port, else servers[0].port, else
     * settings.port. It returns 0 when there is no outbound or no settings. For example,
     * {"outbounds":[{"settings":{"vnext":[{"port":443}]}}]} gives 443. A vnext or servers entry
     * without a port gives 0 and does not fall back to settings.port.
     */
    private fun serverPortOf(configJson: String): Int {
        val outbound = JSONObject(configJson).optJSONArray("outbounds")?.optJSONObject(0) ?: return 0
        val settings = outbound.optJSONObject("settings") ?: return 0
        val server = settings.optJSONArray("vnext")?.optJSONObject(0) ?: settings.optJSONArray("servers")?.optJSONObject(0)
        return server?.optInt("port") ?: settings.optInt("port")
    }
}
