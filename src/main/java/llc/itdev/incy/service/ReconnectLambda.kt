/*
 * Tears down whatever VPN session is running and brings up a new one from the settings captured in
 * the constructor, reporting progress through the shared state flows of the VpnConnectionManager
 * singleton. run() stops the session, engines, helper and TUN worker first. It then waits for the
 * Wintun adapter or a short pause, prepares the connection and publishes CONNECTING. Next it
 * handles the kill switch, starts either the xray helper or the built-in tunnel, waits for SOCKS,
 * and applies the mode's routing. Failures set an error message and ERROR state and then return,
 * so callers see the outcome in shared state rather than through a return value.
 */
package llc.itdev.incy.service

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import llc.itdev.incy.core.StatsParser
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.SystemProxySettings
import llc.itdev.incy.platform.WindowsTunWorker

/**
 * Executes the reconnect sequence: teardown + recover + start.
 * Suspends without blocking on Windows Wintun adapter release.
 */
class ReconnectLambda(
    private val mode: ConnectionMode,
    private val profileName: String,
    private val vlessConfig: VLESSConfig,
    private val useXray: Boolean,
    private val killSwitch: Boolean,
    private val allowLan: Boolean,
    private val allowedAddresses: List<String>,
    private val excludedAddresses: List<String>,
    private val forceRestart: Boolean,
    private val fullTunnel: Boolean,
    private val dnsServers: String,
    private val bypassRules: String,
    private val routeTable: String,
    private val interfaceName: String,
) {
    /**
     * Teardown finishes before any new state is published, so observers never see CONNECTING while
     * old processes are still running.
     */
    suspend fun run() {
        val m = VpnConnectionManager
        m.cancelSession()
        StandaloneEngine.stop()
        m.setRouteGuardEnabled(false)
        // This step runs outside the try block, so a helper stop failure rethrown by getOrThrow
        // escapes run() without setting ERROR state.
        if (XrayHelper.helperProcess() != null) XrayHelper.stop().getOrThrow()
        WindowsTunWorker.stop()
        m.platformEngine.shutdown()
        m.tunManager.stop()
        // Only Windows in TUN mode waits for the adapter to be released. A timeout is only logged,
        // and the reconnect goes on. Every other platform or mode gets a fixed 300 ms pause
        // instead.
        if (OsDetector.isWindows && mode == ConnectionMode.TUN) {
            val adapterReleased = WindowsTunService.waitForAdapter()
            if (!adapterReleased) {
                AppLogger.warn("VpnSvc", "Wintun adapter release timed out; continuing reconnect")
            }
        } else {
            delay(300)
        }

        // The returned info supplies the resolved server IP used by the kill switch and the tunnel
        // config used for every start step below.
        val connectionInfo = m.prepareConnection(profileName, vlessConfig.address, mode)
        AppLogger.setSessionLabel("${vlessConfig.displayName} \u00b7 $mode")
        m.currentConfigMutable.value = vlessConfig
        m.connectionStateMutable.value = ConnectionState.CONNECTING
        m.errorMutable.value = null

        // On Linux, when xray is used and the kill switch is off, leftover kill switch rules are
        // recovered first. A failure stops the reconnect in ERROR state.
        if (OsDetector.isLinux && useXray && !killSwitch) {
            KillSwitch.recoverBeforeLinuxConnect().onFailure {
                val msg = "Kill switch recovery failed on reconnect: ${it.message}"
                AppLogger.e("VpnSvc", msg)
                m.errorMutable.value = msg
                m.connectionStateMutable.value = ConnectionState.ERROR
                return
            }
        }

        if (killSwitch) {
            m.resetKillSwitch()
            // The IP already resolved by prepareConnection is preferred, and the address is
            // resolved again only when it is null.
            val ip = connectionInfo.serverIp ?: m.resolveServerAddress(vlessConfig.address)
            KillSwitch.engage(ip, vlessConfig.port, allowLan, allowedAddresses, excludedAddresses)
                .onFailure {
                    val msg = "Kill switch engage failed on reconnect: ${it.message}"
                    AppLogger.e("VpnSvc", msg)
                    m.errorMutable.value = msg
                    m.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
        }

        val actualConfig = connectionInfo.config
        // Stats tags depend on both the actual config and whether the mode is TUN, so they must be
        // set before the tunnel starts.
        m.setTunnelTags(StatsParser.tagsFor(actualConfig, mode == ConnectionMode.TUN))

        try {
            if (useXray) {
                XrayHelper.startTunnel(
                    vlessUrl = actualConfig,
                    proxyHost = vlessConfig.address,
                    forceRestart = forceRestart,
                ).onFailure {
                    m.errorMutable.value = "Failed to restart xray helper: ${m.formatHelperError(it.message)}"
                    m.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
            } else {
                m.startTunnel(actualConfig, mode == ConnectionMode.TUN).onFailure {
                    val msg = m.formatEngineError(it.message)
                    AppLogger.e("VpnSvc", msg)
                    m.errorMutable.value = msg
                    m.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
            }

            m.platformEngine.setProxyHost(actualConfig)
            // The message names port 10808 as fixed text, whatever port the engine was actually
            // asked to use.
            val socksReady = m.platformEngine.awaitSocksReady()
            if (!socksReady) {
                m.errorMutable.value = "xray SOCKS5 proxy not responding on port 10808"
                m.connectionStateMutable.value = ConnectionState.ERROR
                return
            }

            when (mode) {
                ConnectionMode.TUN -> {
                    SystemProxySettings.disable()
                    // restartVpn is limited to 60 seconds. On timeout withTimeoutOrNull yields
                    // null, and the elvis branch turns that into ERROR. A failed Result is handled
                    // separately just below.
                    val tunStart = withTimeoutOrNull(60_000L) {
                        m.restartVpn(vlessConfig, fullTunnel, dnsServers, bypassRules, routeTable, interfaceName)
                    } ?: run {
                        m.errorMutable.value = "TUN setup timed out (60s)"
                        m.connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                    if (tunStart.isFailure) {
                        m.errorMutable.value = "Failed to start TUN: ${tunStart.exceptionOrNull()?.message}"
                        m.connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                }
                ConnectionMode.SYSTEM_PROXY -> {
                    // The non-TUN modes stop the TUN manager again and differ only in whether the
                    // system proxy is enabled with the manager's bypass list or disabled.
                    m.tunManager.stop()
                    SystemProxySettings.enable(bypassList = m.proxyBypassList)
                }
                ConnectionMode.PROXY_ONLY -> {
                    m.tunManager.stop()
                    SystemProxySettings.disable()
                }
            }

            // CONNECTED and the start timestamp are set only after mode setup succeeds, and the
            // session starts last so it runs against a live tunnel.
            m.connectionStateMutable.value = ConnectionState.CONNECTED
            m.connectedSinceMutable.value = System.currentTimeMillis()
            m.startSession(actualConfig)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            m.errorMutable.value = "Reconnection error: ${e.message}"
            m.connectionStateMutable.value = ConnectionState.ERROR
        }
    }
}
