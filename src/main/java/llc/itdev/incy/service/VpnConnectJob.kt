/*
 * Runs a single connection attempt in a fixed order: the server bootstrap, an optional Linux
 * tunnel recovery, an optional kill switch, the core or helper startup, a wait for SOCKS
 * readiness, the mode-specific setup, and finally the CONNECTED state and a session start.
 * Progress and results go only through VpnConnectionManager's mutable state (error text,
 * connection state, config, connected-since time). Each failed step writes an error message, sets
 * ERROR and returns, after stopping whatever it had already started. The finally block rolls back
 * the kill switch whenever the attempt ends in any state other than CONNECTED. The tracer records
 * a timing step after each phase.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.SystemProxySettings
import llc.itdev.incy.platform.TunnelFacade

/**
 * All settings are fixed at construction for one attempt. run reads them and never changes them.
 */
internal class VpnConnectJob(
    private val profileName: String,
    private val config: VLESSConfig,
    private val mode: ConnectionMode,
    private val tracer: ConnectTimer,
    private val useTun: Boolean,
    private val killSwitchEnabled: Boolean,
    private val allowLan: Boolean,
    private val allowList: List<String>,
    private val denyList: List<String>,
    private val strictRoute: Boolean,
    private val dnsEnabled: Boolean,
    private val dnsAddress: String,
    private val socksAddress: String,
    private val tunAddress: String,
    private val routeSpec: String
) {
    suspend fun run() {
        // The bootstrap result supplies the resolved config, which is used for the desktop start
        // and for startSession. It may also supply a server IP for the kill switch.
        val bootstrap = VpnConnectionManager.prepareServer(profileName, config.address, mode)
        val resolvedAddress = bootstrap.config
        tracer.logStep("server bootstrap DNS")

        // Recovery runs only for Linux TUN without a kill switch. getOrThrow sits before the try,
        // so a failure leaves run as an exception without setting ERROR here.
        if (OsDetector.isLinux && useTun && !killSwitchEnabled) {
            TunnelFacade.recoverBeforeLinuxConnect().getOrThrow()
        }

        if (killSwitchEnabled) {
            // The kill switch state is reset before engaging so that engage starts from a known
            // state.
            VpnConnectionManager.resetKillSwitch()
            // If the bootstrap gave no IP, the address is resolved here, because the firewall rule
            // needs the server endpoint.
            val serverIp = bootstrap.serverIp
                ?: VpnConnectionManager.resolveServerAddress(config.address)
            TunnelFacade.engage(
                serverIp = serverIp,
                serverPort = config.port,
                allowLan = allowLan,
                allowProcesses = allowList,
                denyProcesses = denyList
            ).onFailure { e ->
                val msg = "Kill switch engage failed: ${e.message}"
                AppLogger.error("VpnSvc", msg)
                VpnConnectionManager.errorMutable.value = msg
                VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                VpnConnectionManager.configMutable.value = null
                // This non-local return happens before the try, so the finally rollback is not
                // reached. It also clears the published config, unlike the later failures.
                return
            }
            AppLogger.info("VpnSvc", "Kill switch engaged for $serverIp:${config.port}")
        }
        tracer.logStep("firewall preparation")

        try {
            // Step 1: Tunnel devices/routes are handled after Ferrum socks is ready.
            if (useTun) {
                AppLogger.debug("VpnSvc", "Step 1: Starting the Ferrum TUN worker")
                // The TUN path starts the helper with the strictRoute setting instead of the
                // desktop runtime.
                val helperResult = XrayHelper.startTunnel(
                    profileName,
                    config.address,
                    strictRoute = strictRoute
                )
                // onFailure is inline, so the return exits run. Only the helper is cleaned up
                // here, and the finally block then releases the kill switch because the state is
                // ERROR.
                helperResult.onFailure { e ->
                    XrayHelper.cleanupTunnel()
                    val msg = "Failed to start xray helper: ${VpnConnectionManager.formatHelperError(e.message)}"
                    AppLogger.error("VpnSvc", msg)
                    VpnConnectionManager.errorMutable.value = msg
                    VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
                AppLogger.debug("VpnSvc", "Step 1: helper attached TUN ${helperResult.getOrNull()}")
            } else {
                AppLogger.debug("VpnSvc", "Step 1: Starting the desktop Ferrum runtime")
                // The second argument is true only when the mode is TUN, even on this non-helper
                // path.
                VpnConnectionManager.startTunnel(resolvedAddress, mode == ConnectionMode.TUN).onFailure { e ->
                    val msg = VpnConnectionManager.formatStartError(e.message)
                    AppLogger.error("VpnSvc", msg)
                    VpnConnectionManager.errorMutable.value = msg
                    VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                    return
                }
            }
            tracer.logStep("core and helper startup")

            // Step 2: Wait up to 20s for Ferrum connect + SOCKS5 handshake on :10808
            AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
            // The proxy host is set before the readiness wait, which the engine then checks.
            VpnConnectionManager.platformEngine.setProxyHost(profileName)
            val socksReady = VpnConnectionManager.platformEngine.awaitSocksReady()
            // False means readiness was not reached. This is the first failure that calls
            // stopStartedParts, because both the core and the helper may be running by now.
            if (!socksReady) {
                val msg = "Xray не ответил за 20 сек. Возможно, сервер использует медленный handshake (Reality / Hysteria / Tuic) или антивирус первый раз сканирует файлы приложения. Попробуйте ещё раз или выберите другой сервер."
                AppLogger.error("VpnSvc", msg)
                VpnConnectionManager.errorMutable.value = msg
                VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                stopStartedParts()
                return
            }
            AppLogger.debug("VpnSvc", "Step 2: xray ready")
            tracer.logStep("SOCKS readiness")

            // Step 3: Mode-specific work (after xray has connected)
            when (mode) {
                ConnectionMode.SYSTEM_PROXY -> {
                    AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                    SystemProxySettings.enable(host = VpnConnectionManager.activeTag)
                }
                ConnectionMode.PROXY_ONLY -> {
                    AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                }
                else -> {
                    AppLogger.debug("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                    // withTimeoutOrNull cancels the block after 60,000 ms and returns null instead
                    // of throwing. That gives two cases: null (timeout) and a Result that may hold
                    // a failure.
                    val tunResult = withTimeoutOrNull(60_000L) {
                        startVpnLambda(
                            config,
                            dnsEnabled,
                            dnsAddress,
                            socksAddress,
                            tunAddress,
                            routeSpec
                        )
                    }
                    if (tunResult == null) {
                        stopStartedParts()
                        val msg = "TUN setup timed out (60s)"
                        AppLogger.error("VpnSvc", msg)
                        VpnConnectionManager.errorMutable.value = msg
                        VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                    tunResult.onFailure { e ->
                        stopStartedParts()
                        val msg = "Failed to start TUN: ${e.message}"
                        AppLogger.error("VpnSvc", msg)
                        VpnConnectionManager.errorMutable.value = msg
                        VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
                        return
                    }
                    AppLogger.debug("VpnSvc", "Step 3: TUN started")
                }
            }
            tracer.logStep("routes and system DNS")

            AppLogger.info("VpnSvc", "Connected!")
            // CONNECTED is published before startSession. If startSession throws, the catch sets
            // ERROR, so the finally block still rolls back the kill switch.
            VpnConnectionManager.connectionStateMutable.value = ConnectionState.CONNECTED
            VpnConnectionManager.connectedSinceMutable.value = System.currentTimeMillis()

            VpnConnectionManager.startSession(resolvedAddress)
        } catch (e: CancellationException) {
            // The finally block still runs on cancellation, and it rolls back the kill switch
            // because the state is not CONNECTED.
            throw e // job cancellation should not be converted to a VPN error
        } catch (e: Exception) {
            // Stop the helper, the engine and the tunnel, then release the kill switch.
            stopStartedParts()
            // The release error is only logged, so the original connection error is the one shown
            // to the user.
            TunnelFacade.releaseIfNeeded().onFailure { releaseError ->
                AppLogger.error("VpnSvc", "Kill switch cleanup failed: ${releaseError.message}")
            }
            val msg = "Connection error: ${e.message}"
            AppLogger.error("VpnSvc", msg)
            VpnConnectionManager.errorMutable.value = msg
            VpnConnectionManager.connectionStateMutable.value = ConnectionState.ERROR
        } finally {
            // This covers every exit from the try: early returns, exceptions, cancellation, and
            // success, which is skipped.
            if (VpnConnectionManager.connectionStateMutable.value != ConnectionState.CONNECTED) {
                rollbackKillSwitch(killSwitchEnabled)
            }
        }
    }

    /** Stops the helper, the engine and the tunnel. */
    private suspend fun stopStartedParts() {
        // Each stop runs in its own try, so a failure in one does not skip the others. Errors are
        // dropped silently, and the order is helper, engine, then tunnel service.
        try {
            XrayHelper.cleanupTunnel()
        } catch (cleanupError: Exception) {
        }
        try {
            VpnConnectionManager.platformEngine.stopXray()
        } catch (stopError: Exception) {
        }
        try {
            VpnConnectionManager.tunnelService.stop()
        } catch (stopError: Exception) {
        }
    }

    /**
     * Nothing happens when enabled is false. Failures are logged and not thrown, so the finally
     * block never replaces a pending exception.
     */
    private fun rollbackKillSwitch(enabled: Boolean) {
        try {
            if (enabled) TunnelFacade.releaseIfNeeded().getOrThrow()
        } catch (e: Exception) {
            AppLogger.error("VpnSvc", "Kill switch rollback failed: ${e.message}")
        }
    }
}
