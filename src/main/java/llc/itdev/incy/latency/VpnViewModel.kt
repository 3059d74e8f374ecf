/*
 * View model that turns stored preferences into a VPN session and runs latency tests. connect
 * reads each setting from PreferencesManager, assigns the core options on CoreConfigBuilder and
 * then starts the session through the VpnConnectionManager singleton. toggleConnection picks
 * connect or disconnect based on that singleton's state. On construction it installs a callback
 * that holds OpenConnect sign-in prompts in pendingRequestState until the UI answers. refresh uses
 * the checking flag to prevent overlapping tests.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RoutingDnsResolver
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.CoreConfigBuilder
import llc.itdev.incy.service.PingPreparer
import llc.itdev.incy.service.Socks5Credentials
import llc.itdev.incy.service.StandaloneEngine
import llc.itdev.incy.service.VpnConnectionManager

/** Connect/disconnect of the selected server, the OpenConnect sign-in challenge and latency tests. */
class VpnViewModel(
    val vlessRepository: ConfigRepository,
    private val preferences: PreferencesManager,
    private val routingRepository: RoutingProfileRepository,
    val connectionService: PingPreparer,
) {
    /** An OpenConnect sign-in step waiting for the user's answers. */
    class PendingRequest(
        val message: String,
        val fields: List<StandaloneEngine.OcField>,
        internal val answer: CompletableDeferred<Map<String, String>?>,
    )

    /**
     * Runs on the IO dispatcher because connect does many preference reads. SupervisorJob keeps
     * one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _pendingRequest = MutableStateFlow<PendingRequest?>(null)
    val pendingRequestState: StateFlow<PendingRequest?> = _pendingRequest.asStateFlow()

    /** Latency tests: the keys being probed, whether a test runs, and the lock guarding both. */
    val lock = Mutex()
    /**
     * Holds server ids rather than hosts.
     */
    val processingHosts = MutableStateFlow<Set<String>>(emptySet())
    val checking = MutableStateFlow(false)

    /** The selected server. */
    val activeConfig: Flow<VLESSConfig?> = vlessRepository.selectedConfig

    /**
     * Credentials are loaded or created only when SOCKS5 auth is on at connect time.
     */
    private val socks5Credentials = Socks5Credentials(preferences)

    init {
        VpnConnectionManager.attachPreferences(preferences)
        // The fetcher suspends its caller until the UI completes the deferred. A null answer means
        // the user cancelled.
        VpnConnectionManager.setRemoteFetcher { message, fields ->
            val request = PendingRequest(message, fields, CompletableDeferred())
            _pendingRequest.value = request
            try {
                request.answer.await()
            } finally {
                // compareAndSet clears the slot only if it still holds this request, so a newer
                // prompt that replaced it is not wiped.
                _pendingRequest.compareAndSet(request, null)
            }
        }
    }

    fun completePendingRequest(values: Map<String, String>) {
        // Does nothing when no prompt is pending. CompletableDeferred ignores a second completion
        // of the same request.
        _pendingRequest.value?.answer?.complete(values)
    }

    /** Cancelling the sign-in ends the connect attempt without an error. */
    fun cancelPendingRequest() {
        _pendingRequest.value?.answer?.complete(null)
    }

    fun connect(config: VLESSConfig): Job = scope.launch {
        try {
            // An unknown stored mode name makes valueOf throw, and the code then falls back to
            // TUN.
            val mode = runCatching { ConnectionMode.valueOf(preferences.tunnelMode.first()) }
                .getOrDefault(ConnectionMode.TUN)
            // The active routing profile applies only while routing profiles are switched on.
            val profile =
                if (preferences.routingProfilesEnabled.first()) routingRepository.activeProfile.first().let {
                    it.copy(
                        remoteDNS = RoutingDnsResolver.resolveDnsAddress(it, true),
                        domesticDNS = RoutingDnsResolver.resolveDnsAddress(it, false),
                    )
                }
                else RoutingProfile.defaultProfile()
                    .copy(remoteDNS = preferences.remoteDns.first(), domesticDNS = preferences.domesticDns.first())
            // Any stored value other than ipv4 (compared case-insensitively) allows IPv6, which
            // also selects UseIP instead of UseIPv4 below.
            val allowIpv6 = preferences.preferredIpType.first().lowercase() != "ipv4"
            val credentials =
                if (preferences.socks5AuthEnabled.first()) socks5Credentials.loadOrCreateCredentials() else null
            // Apps are passed for exclusion only in bypass mode; every other per-app mode passes
            // an empty list.
            val bypassApps =
                if (preferences.perAppProxyEnabled.first() && preferences.perAppProxyMode.first() == "bypass") {
                    preferences.perAppProxyApps().first()
                } else {
                    emptyList()
                }
            val bypassRoutes = VpnSettings(
                excludedRoutes = preferences.excludedRoutes.first(),
                allowLanHotspot = preferences.allowLanHotspot.first(),
                allowLanViaProxy = preferences.allowLanViaProxy.first(),
            ).resolveExcludedRoutes()
            // These options are assigned before startSession. tun uses the resolved mode, so
            // SYSTEM_PROXY on macOS sets tun to true while startSession still receives the
            // unresolved mode. A blank log level becomes warning.
            CoreConfigBuilder.options = CoreConfigBuilder.Options(
                socksPort = preferences.getSocksPort(),
                credentials = credentials,
                profile = profile,
                tun = mode.resolve(OsDetector.isMac) == ConnectionMode.TUN,
                allowIpv6 = allowIpv6,
                logLevel = preferences.logLevel.first().ifBlank { "warning" },
            )
            VpnConnectionManager.proxyBypassList = preferences.customProxyBypass.first()
            // Runs before the session starts, so the server is touched even if startSession then
            // fails.
            vlessRepository.touchConfig(config.id)
            VpnConnectionManager.startSession(
                config,
                null,
                mode,
                preferences.killSwitch.first(),
                profile.remoteDNSIP,
                null,
                profile.domesticDNSIP,
                if (allowIpv6) "UseIP" else "UseIPv4",
                preferences.allowLanConnections.first(),
                false,
                bypassApps,
                bypassRoutes,
                config.address,
                allowIpv6,
            )
        } catch (e: Exception) {
            // Any exception from reading settings or starting the session is logged and shown as
            // the manager's error state instead of escaping the coroutine.
            AppLogger.error("VpnViewModel", "connect failed: ${e.message}")
            VpnConnectionManager.setError(e.message ?: "Connection failed")
        }
    }

    fun disconnect() {
        VpnConnectionManager.disconnect()
    }

    /** Disconnects a live or starting session, otherwise connects the selected server. */
    fun toggleConnection() {
        // In DISCONNECTED or ERROR the selected server is connected if one exists; when none is
        // selected, nothing happens.
        when (VpnConnectionManager.connectionState.value) {
            // A connecting or reconnecting session is also stopped by disconnect. A session that
            // is already disconnecting is left alone, so the call does nothing.
            ConnectionState.CONNECTED, ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> disconnect()
            ConnectionState.DISCONNECTING -> Unit
            else -> scope.launch { activeConfig.first()?.let { connect(it) } }
        }
    }

    /** Re-tests the latency of every server. */
    fun refresh() {
        // A second call while a test is running returns at once.
        if (checking.value) return
        checking.value = true
        scope.launch {
            try {
                val configs = vlessRepository.allConfigs.first()
                processingHosts.value = configs.map { it.id }.toSet()
                // The test object is invoked as a function with concurrency 8, this view model,
                // and the stored ping protocol, timeout and test URL.
                LatencyTestLambda(
                    preferences.pingProtocol.first(),
                    configs,
                    PING_CONCURRENCY,
                    this@VpnViewModel,
                    preferences.pingTimeout.first(),
                    preferences.pingTestUrl.first(),
                )()
            } finally {
                // Reset in finally so that a failed test does not leave checking stuck at true and
                // block later refreshes.
                checking.value = false
            }
        }
    }

    private companion object {
        const val PING_CONCURRENCY = 8
    }
}
