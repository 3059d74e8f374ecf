/*
 * Runs one VPN session for the whole process and publishes its state, server, start time, traffic
 * and error through state flows. A connect, reconnect or disconnect request first checks and
 * updates connectionState, then hands a suspend block to the job runner. That block starts the
 * core, the platform TUN layer and the system proxy in order, or tears them all down. Whenever a
 * block ends without CONNECTED, runOperation tears everything down. Once connected, a monitor
 * coroutine in the shared IO scope calls back through the internal accessors to read traffic,
 * check tunnel health, restart the core or fail the session, and a stored reconnect closure lets a
 * macOS network change replay the last connect.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.core.StatsClient
import llc.itdev.incy.core.StatsParser
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionInfo
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.MacNetworkExtension
import llc.itdev.incy.platform.MacPhysicalRoute
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.EndpointResolver
import llc.itdev.incy.platform.SystemProxySettings
import llc.itdev.incy.platform.TunnelFacade
import llc.itdev.incy.platform.TunnelReset
import llc.itdev.incy.platform.TunnelService
import llc.itdev.incy.platform.WindowsTunWorker
import llc.itdev.incy.service.StandaloneEngine.OcField as SocksCredentials
import llc.itdev.incy.util.SocksProbe
import org.json.JSONObject

/** Process-wide singleton holding VPN state. Single source of truth for connection state. */
object VpnConnectionManager {
  private const val TAG = "VpnSvc"

  /**
   * This object writes it, and the monitor coroutines write it through connectionStateMutable; the
   * public entry points read it to refuse overlapping requests.
   */
  private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
  val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

  private val _trafficStats = MutableStateFlow(ConnectionInfo())
  val trafficStats: StateFlow<ConnectionInfo> = _trafficStats.asStateFlow()

  /**
   * Set when a connect starts and cleared on a failed start or a disconnect; failSession compares
   * its identity to notice that another session replaced the one that failed.
   */
  private val _config = MutableStateFlow<VLESSConfig?>(null)
  val config: StateFlow<VLESSConfig?> = _config.asStateFlow()

  /**
   * Epoch milliseconds when the session reached CONNECTED; null while disconnected. A reconnect
   * keeps the earlier value.
   */
  private val _connectedSince = MutableStateFlow<Long?>(null)
  val connectedSince: StateFlow<Long?> = _connectedSince.asStateFlow()

  private val _errorMessage = MutableStateFlow<String?>(null)
  val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

  private val engine = XrayProcessManager()
  /**
   * Chosen once, from the detected OS, when the object is first used; Linux is the fallback for
   * any OS that is neither macOS nor Windows.
   */
  private val tunManager: TunManager =
    when {
      OsDetector.isMac -> MacTunManager()
      OsDetector.isWindows -> WindowsTunService()
      else -> LinuxTunManager()
    }

  /**
   * SupervisorJob keeps a failing child, such as a monitor task, from cancelling the scope and
   * with it the other coroutines.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * The entry points check isRunning to refuse a new operation while one runs; disconnect starts
   * its job with force = true.
   */
  internal val engineController = JobRunner(scope)

  // Names the monitor coroutines (ConnectionMonitorCoroutine.kt and its neighbours) use.
  internal val connectionStateMutable get() = _connectionState
  internal val errorMutable get() = _errorMessage
  internal val configMutable get() = _config
  internal val trafficStatsMutable get() = _trafficStats
  internal val connectedSinceMutable get() = _connectedSince
  internal val platformEngine get() = engine

  /** Bypass list handed to the OS proxy in system-proxy mode. */
  @Volatile var proxyBypassList: String = ""

  /**
   * Holds the monitor coroutine; stopMonitoring cancels it and waits for it to finish before a new
   * one is launched.
   */
  private var sessionJob: Job? = null
  internal var sessionHandler: PingLogger? = null
  private val connectGate = Debouncer(scope)
  @Volatile private var onDisconnect: (() -> Unit)? = null
  /**
   * Stats tags taken from the core config at connect or reconnect and passed to every traffic
   * read.
   */
  private var trafficTags = emptySet<String>()
  private var activeMode: ConnectionMode = ConnectionMode.TUN
  /**
   * Set while reconnect restarts the core so that handleNetworkChange ignores network changes;
   * cleared when reconnect finishes and in teardownAll.
   */
  @Volatile private var suspendHealthWatch = false
  @Volatile
  private var remoteFetcher: (suspend (String, List<SocksCredentials>) -> Map<String, String>?)? =
    null
  private var activeTag: String = ""
  /**
   * Replays reconnect with the last connect's arguments; cleared by disconnect and shutdown so a
   * late network change finds nothing to replay.
   */
  @Volatile private var pendingConnect: (() -> Unit)? = null

  /**
   * Creates the ping logger only once; later calls keep the logger built from the first
   * preferences.
   */
  fun attachPreferences(preferences: PreferencesManager) {
    if (sessionHandler == null) {
      sessionHandler = PingLogger(preferences)
    }
  }

  fun onSystemResumed() {
    handleNetworkChange("System resumed")
  }

  /** Re-runs the last connect when the macOS extension session sees a network change. */
  private fun handleNetworkChange(reason: String, route: MacPhysicalRoute? = null) {
    // Only a CONNECTED macOS TUN session reacts, and not while a reconnect has paused the health
    // watch.
    if (
      OsDetector.isMac &&
        activeMode == ConnectionMode.TUN &&
        !suspendHealthWatch &&
        _connectionState.value == ConnectionState.CONNECTED
    ) {
      if (XrayHelper.tunDevice != null) {
        val config = _config.value
        // Without a stored connect (none yet, or after a disconnect) there is nothing to replay.
        val reconnectAction = pendingConnect ?: return
        // Scheduled through the gate, so the cancelPending calls in connect, reconnect, disconnect
        // and resetKillSwitch can drop it before it runs.
        connectGate.schedule {
          if (route != null) {
            // With a route given, the reconnect goes ahead only if the route differs from the one
            // the helper was set up with and is still the current physical route; a route that
            // changed again before the gate fired is ignored.
            if (
              route == XrayHelper.physicalRoute || MacPhysicalRoute.current() != route
            ) {
              return@schedule
            }
          }
          // reconnect is called on the Main dispatcher, and it is synchronized with the other
          // entry points.
          withContext(Dispatchers.Main) {
            AppLogger.info(TAG, "$reason, reconnecting to ${config?.name}")
            reconnectAction()
          }
        }
        return
      }
    }
  }

  fun currentRemoteFetcher():
    (suspend (String, List<SocksCredentials>) -> Map<String, String>?)? = remoteFetcher

  fun setRemoteFetcher(fetcher: (suspend (String, List<SocksCredentials>) -> Map<String, String>?)?) {
    remoteFetcher = fetcher
  }

  /**
   * Suspends only until the job runner has no running operation.
   */
  suspend fun onDisconnectCallback() {
    engineController.awaitIdle()
  }

  fun setOnDisconnect(callback: (() -> Unit)?) {
    onDisconnect = callback
  }

  /** Cancels any pending reconnect and marks the session as connecting again. */
  fun resetKillSwitch() {
    connectGate.cancelPending()
    _connectionState.value = ConnectionState.CONNECTING
    _errorMessage.value = null
  }

  /**
   * The state becomes ERROR only when nothing is connected and no operation runs; a CONNECTED
   * session keeps its state and shows only the message.
   */
  fun setError(message: String) {
    _errorMessage.value = message
    if (_connectionState.value != ConnectionState.CONNECTED && !engineController.isRunning) {
      _connectionState.value = ConnectionState.ERROR
    }
  }

  /**
   * Starts a session and returns at once: the work runs in runOperation and the outcome appears in
   * connectionState. Three protocols use tunManager.startProtocol; all others take or build a core
   * config, start the core and, for TUN on macOS and Linux, the TUN layer.
   */
  @Synchronized
  fun startSession(
    vless: VLESSConfig,
    sessionKey: String?,
    mode: ConnectionMode,
    killSwitch: Boolean,
    primaryDns: String,
    secondaryDns: String?,
    domesticDns: String?,
    dnsStrategy: String,
    bypassLan: Boolean,
    blockQuic: Boolean,
    bypassApps: List<String>,
    bypassRoutes: List<String>,
    tag: String,
    allowIpv6: Boolean,
  ) {
    // A running operation, even a disconnect teardown, turns the request into a silent no-op.
    if (engineController.isRunning) return
    activeTag = tag
    if (
      _connectionState.value == ConnectionState.DISCONNECTING ||
        _connectionState.value == ConnectionState.RECONNECTING
    ) {
      AppLogger.warn(TAG, "connect() skipped \u2014 already transitioning (${_connectionState.value})")
      return
    }

    // The rest of connect uses the resolved mode, while pendingConnect stores the requested mode,
    // which reconnect resolves again.
    val newMode = mode.resolve(OsDetector.isMac)
    AppLogger.beginSession("${vless.name} \u00b7 $newMode")
    AppLogger.info(TAG, "connect() server=${vless.name}, mode=$newMode")

    _config.value = vless
    _connectionState.value = ConnectionState.CONNECTING
    _errorMessage.value = null
    activeMode = newMode
    // Drops a network-change reconnect still queued from the previous session.
    connectGate.cancelPending()

    val protocol = vless.protocol
    // These protocols skip the core and need the Linux TUN manager.
    if (
      protocol == ProxyProtocol.AMNEZIAWG ||
        protocol == ProxyProtocol.SSTP ||
        protocol == ProxyProtocol.OPENCONNECT
    ) {
      // Fails before any job starts, so no teardown runs; the message carries the protocol's
      // display name.
      if (!OsDetector.isLinux) {
        val message =
          "${vless.protocol.displayName} \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430 Linux"
        AppLogger.warn(TAG, message)
        _errorMessage.value = message
        _connectionState.value = ConnectionState.ERROR
        _config.value = null
        return
      }
      runOperation {
        val started = try {
          tunManager.startProtocol(vless)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // Wrapped so that runOperation publishes the text from describeSpawnError.
          throw IllegalStateException(describeSpawnError(e.message), e)
        }
        // A cancelled sign-in ends the attempt as DISCONNECTED with no error message.
        if (!started) {
          // Leaving a state other than CONNECTED makes runOperation's finally block tear down
          // whatever started.
          _connectionState.value = ConnectionState.DISCONNECTED
          _config.value = null
          return@runOperation
        }
        _connectedSince.value = System.currentTimeMillis()
        _connectionState.value = ConnectionState.CONNECTED
        // Collects traffic only; these protocols get no health watchdog or route watching.
        startBasicMonitoring()
      }
      return
    }

    val trace = ConnectTimer("connect")
    val coreConfig =
      try {
        // A given session key is used as the whole core config JSON; otherwise the config is built
        // from the server entry.
        val json = sessionKey ?: CoreConfigBuilder.build(vless)
        // The tags depend on whether the resolved mode is TUN.
        trafficTags = StatsParser.tagsFor(json, newMode == ConnectionMode.TUN)
        json
      } catch (e: Exception) {
        _errorMessage.value = e.message ?: "Invalid Ferrum configuration"
        _connectionState.value = ConnectionState.ERROR
        _config.value = null
        return
      }

    // The closure captures the finished coreConfig, so a replay restarts with the same JSON rather
    // than building it again.
    pendingConnect = {
      reconnect(
        vless,
        coreConfig,
        mode,
        killSwitch,
        primaryDns,
        secondaryDns,
        domesticDns,
        dnsStrategy,
        bypassLan,
        blockQuic,
        bypassApps,
        bypassRoutes,
        tag,
        allowIpv6,
      )
    }
    // Windows TUN is excluded because startCore already runs the config in the Windows worker.
    val useTun =
      newMode == ConnectionMode.TUN && (OsDetector.isMac || OsDetector.isLinux)

    runOperation {
      // A failing check throws before anything starts; runOperation publishes its message and
      // tears down.
      if (killSwitch) ensureKillSwitchService()
      // Resolved once for the server bypass route; null when the host is blank, resolution fails
      // or only synthetic answers come back, and then passed on as null.
      val serverIp = if (killSwitch) resolveForKillSwitch(vless.address) else null
      // The core starts with the prepared config, while the TUN layer and awaitCore use the
      // unprepared coreConfig.
      val prepared = bootstrapReality(vless.address, coreConfig, newMode)
      startCore(prepared.config, newMode == ConnectionMode.TUN).getOrElse {
        throw IllegalStateException(describeCoreStartError(it.message), it)
      }
      if (useTun) {
        try {
          tunManager.start(
            coreConfig,
            activeTag,
            bypassLan,
            blockQuic,
            bypassApps,
            bypassRoutes,
            allowIpv6,
            killSwitch,
            serverIp,
            primaryDns,
            secondaryDns,
            domesticDns,
            dnsStrategy,
          )
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          throw IllegalStateException(describeSpawnError(e.message), e)
        }
      }
      // Runs in every mode, TUN included, since the core serves a local SOCKS inbound in all of
      // them.
      awaitCore(coreConfig)
      // The OS proxy is set only once the local inbound answers.
      if (newMode == ConnectionMode.SYSTEM_PROXY) {
        SystemProxySettings.enable(socksPortOf(coreConfig), proxyBypassList)
      }
      trace.logStep("connected")
      // Setting CONNECTED before monitoring starts makes runOperation's finally block skip
      // teardown.
      _connectedSince.value = System.currentTimeMillis()
      _connectionState.value = ConnectionState.CONNECTED
      startMonitoring(coreConfig)
    }
  }

  @Synchronized
  fun disconnect() {
    // The callback runs on every call, even when a disconnect is already in progress.
    onDisconnect?.invoke()
    if (_connectionState.value == ConnectionState.DISCONNECTING) {
      return
    }
    connectGate.cancelPending()
    pendingConnect = null
    _connectionState.value = ConnectionState.DISCONNECTING

    // force = true lets the teardown job start while another operation is still running.
    runOperation(teardown = true) {
      teardownAll()
      _config.value = null
      _connectedSince.value = null
      _trafficStats.value = ConnectionInfo()
      _connectionState.value = ConnectionState.DISCONNECTED
    }
  }

  /**
   * Runs a connection operation; on failure the error is published, and whenever the operation
   * ends without a live connection everything is torn down.
   */
  private fun runOperation(teardown: Boolean = false, block: suspend () -> Unit) {
    engineController.startJob(force = teardown) {
      try {
        block()
      } catch (e: CancellationException) {
        // Cancellation is rethrown so the job ends cancelled; the finally block still runs.
        throw e
      } catch (e: Exception) {
        AppLogger.error(
          TAG,
          "Connection operation failed: ${e.javaClass.simpleName}: ${e.message}",
        )
        _errorMessage.value = e.message ?: "Connection operation failed"
        _connectionState.value = ConnectionState.ERROR
      } finally {
        // Teardown runs when the job was cancelled or the block ended in any state but CONNECTED,
        // such as ERROR or DISCONNECTED.
        if (
          !currentCoroutineContext().isActive ||
            _connectionState.value != ConnectionState.CONNECTED
        ) {
          // NonCancellable lets the suspending cleanup steps finish inside a cancelled coroutine.
          withContext(NonCancellable) { teardownAll() }
        }
      }
    }
  }

  @Synchronized
  fun shutdown() {
    // Blocks the calling thread until the runner is idle, then cleans up directly without the job
    // runner.
    runBlocking { engineController.awaitIdle() }
    sessionJob?.cancel()
    sessionHandler?.stop()
    connectGate.cancelPending()
    pendingConnect = null
    // Best-effort cleanup: each step runs even if an earlier one failed.
    try {
      runBlocking { tunManager.stop() }
    } catch (e: Exception) {}
    try {
      SystemProxySettings.disable()
    } catch (e: Exception) {}
    try {
      if (IncyCore.isNativeLoaded()) IncyCore.xrayStop()
    } catch (e: Exception) {}
    try {
      WindowsTunService.recoverLegacyDns()
    } catch (e: Exception) {}
    try {
      runBlocking { XrayHelper.teardown() }
    } catch (e: Exception) {}
    try {
      WindowsTunWorker.stop()
    } catch (e: Exception) {}
    try {
      engine.stopXray()
    } catch (e: Exception) {}
    try {
      // Of these steps, only a failed kill-switch release is logged.
      TunnelFacade.releaseIfNeeded().getOrThrow()
    } catch (e: Exception) {
      AppLogger.error(TAG, "Kill switch shutdown cleanup failed: ${e.message}")
    }
    _connectionState.value = ConnectionState.DISCONNECTED
  }

  /**
   * map {} drops the reset's value so only success or failure is returned; a failure is also
   * logged.
   */
  fun resetKillSwitchRules(): Result<Unit> {
    val result = TunnelReset.reset(TunnelFacade).map {}
    result.exceptionOrNull()?.let { AppLogger.error(TAG, "resetKillSwitch failed: ${it.message}") }
    return result
  }

  /**
   * windowsTun is true for TUN on every OS: Windows TUN runs the config in the worker, macOS and
   * Linux TUN start no in-process core, and proxy modes start the in-process engine.
   */
  private fun startCore(configJson: String, windowsTun: Boolean): Result<Unit> {
    if (OsDetector.isWindows && windowsTun) {
      return runCatching<Unit> { WindowsTunWorker.start(configJson) }
    }
    // In TUN mode on macOS and Linux the network extension or the root helper runs the core.
    if (windowsTun && (OsDetector.isMac || OsDetector.isLinux)) return Result.success(Unit)
    return engine.startXray(configJson)
  }

  /** Waits for the core's local SOCKS inbound, which every mode's core serves. */
  private suspend fun awaitCore(configJson: String) {
    engine.setProxyHost(configJson)
    // check throws IllegalStateException with this text, which runOperation publishes as the
    // error.
    check(engine.awaitSocksReady(socksPortOf(configJson))) {
      "The core did not answer on its local SOCKS port within 20 s. Try again or choose another server."
    }
  }

  /**
   * The first inbound with protocol socks or mixed wins: inbounds
   * [{protocol:"http",port:1080},{protocol:"mixed",port:2080}] give 2080. An entry without a port
   * gives 0, no match or no inbounds array gives TunnelService.SOCKS_PORT, and invalid JSON
   * throws.
   */
  private fun socksPortOf(configJson: String): Int {
    val inbounds = JSONObject(configJson).optJSONArray("inbounds")
    for (i in 0 until (inbounds?.length() ?: 0)) {
      val inbound = inbounds!!.optJSONObject(i) ?: continue
      if (inbound.optString("protocol") in setOf("socks", "mixed")) return inbound.optInt("port")
    }
    return TunnelService.SOCKS_PORT
  }

  private fun resolveForKillSwitch(host: String): String? {
    if (host.isBlank()) return null
    return try {
      val address = PublicAddressResolver.resolvePublicAddress(host)
      if (address == null) {
        AppLogger.warn(TAG, "Ignoring synthetic DNS answers for the server bypass route")
      }
      address
    } catch (e: Exception) {
      AppLogger.warn(TAG, "Could not resolve $host for kill switch: ${e.message}")
      null
    }
  }

  /**
   * Restarts the core and TUN layer of a CONNECTED session with a ready config, keeping the
   * current server entry and connectedSince.
   */
  @Synchronized
  fun reconnect(
    vless: VLESSConfig,
    configJson: String,
    mode: ConnectionMode,
    killSwitch: Boolean,
    primaryDns: String,
    secondaryDns: String?,
    domesticDns: String?,
    dnsStrategy: String,
    bypassLan: Boolean,
    blockQuic: Boolean,
    bypassApps: List<String>,
    bypassRoutes: List<String>,
    tag: String,
    allowIpv6: Boolean,
  ) {
    // Only a CONNECTED session with no running operation is restarted; any other state returns
    // without a change.
    if (
      _connectionState.value == ConnectionState.CONNECTING ||
        _connectionState.value == ConnectionState.DISCONNECTING ||
        _connectionState.value == ConnectionState.RECONNECTING
    ) {
      return
    }
    if (_connectionState.value != ConnectionState.CONNECTED) return
    if (engineController.isRunning) return
    activeTag = tag
    val newMode = mode.resolve(OsDetector.isMac)
    activeMode = newMode
    connectGate.cancelPending()
    pendingConnect = {
      reconnect(
        vless,
        configJson,
        mode,
        killSwitch,
        primaryDns,
        secondaryDns,
        domesticDns,
        dnsStrategy,
        bypassLan,
        blockQuic,
        bypassApps,
        bypassRoutes,
        tag,
        allowIpv6,
      )
    }
    _connectionState.value = ConnectionState.RECONNECTING
    val useTun =
      newMode == ConnectionMode.TUN && (OsDetector.isMac || OsDetector.isLinux)

    runOperation {
      // Pauses network-change handling so the restart does not start a second reconnect.
      suspendHealthWatch = true
      stopMonitoring()
      trafficTags = StatsParser.tagsFor(configJson, newMode == ConnectionMode.TUN)
      // The in-process engine is stopped first; in TUN on macOS and Linux startCore then starts no
      // new engine.
      engine.stopXray()
      startCore(configJson, newMode == ConnectionMode.TUN).getOrElse {
        throw IllegalStateException(describeCoreStartError(it.message), it)
      }
      if (useTun) {
        // Unlike in connect, an exception from the TUN start reaches runOperation unwrapped.
        val serverIp = if (killSwitch) resolveForKillSwitch(vless.address) else null
        tunManager.start(
          configJson,
          activeTag,
          bypassLan,
          blockQuic,
          bypassApps,
          bypassRoutes,
          allowIpv6,
          killSwitch,
          serverIp,
          primaryDns,
          secondaryDns,
          domesticDns,
          dnsStrategy,
        )
      }
      // Cleared here only on success; after a failure teardownAll clears it.
      suspendHealthWatch = false
      _connectionState.value = ConnectionState.CONNECTED
      startMonitoring(configJson)
    }
  }

  /**
   * Replaces any running monitor with one matching the active mode and platform, and records the
   * config and SOCKS port that the watchdog and a restart use.
   */
  private suspend fun startMonitoring(configJson: String) {
    stopMonitoring()
    sessionHandler?.start(_config.value?.address)
    // An uplink tracker is kept only for proxy mode with a burstObservatory section in the config.
    val uplinkTracker =
      if (
        JSONObject(configJson).optJSONObject("burstObservatory") != null &&
          activeMode != ConnectionMode.TUN
      ) {
        RouteDebouncer(ProxyUplink.findUplink())
      } else {
        null
      }
    // True only for macOS TUN sessions run by the network extension; only these watch the physical
    // route.
    val useExtension =
      OsDetector.isMac &&
        activeMode == ConnectionMode.TUN &&
        XrayHelper.tunDevice != null
    val physicalRoute = XrayHelper.physicalRoute
    val watchedRoute = if (useExtension) physicalRoute else null
    val routeTracker = if (watchedRoute != null) RouteDebouncer(watchedRoute) else null
    val windowsTun = OsDetector.isWindows && activeMode == ConnectionMode.TUN
    // The core watchdog runs only where the in-process core serves the session (proxy modes).
    val watchdog =
      if (activeMode != ConnectionMode.TUN && XrayHelper.tunDevice == null) HealthMonitor() else null
    val socksAuth =
      if (watchdog != null) {
        // Parsed only when the watchdog runs; a parse failure means no credentials for its probes.
        runCatching { SocksProbe.findSocksAuth(configJson, socksPortOf(configJson)) }.getOrNull()
      } else {
        null
      }
    // Kept so that handleWatchdogFailure restarts the core with this session's config.
    watchedConfigJson = configJson
    activeSocksPort = socksPortOf(configJson)
    sessionJob =
      scope.launch {
        connectionMonitor(
          uplinkTracker,
          routeTracker,
          watchedRoute,
          watchdog,
          "Watchdog",
          useExtension,
          windowsTun,
          socksAuth,
        )
      }
  }

  @Volatile private var watchedConfigJson: String = ""

  /** The local SOCKS port of the running session, probed by the watchdog. */
  @Volatile internal var activeSocksPort: Int = TunnelService.SOCKS_PORT

  /**
   * Bridges for the monitor coroutines to the private health, traffic and route handling.
   */
  internal fun checkTunnelHealth(extension: Boolean, windowsTun: Boolean): String? =
    healthCheckError(extension, windowsTun)

  internal fun readTrafficPair(): Pair<Long, Long>? = readTrafficBytes()

  internal fun reinstallRoute(reason: String, route: MacPhysicalRoute) = handleNetworkChange(reason, route)

  /**
   * A failure is logged and goes no further; a cancellation is rethrown.
   */
  internal fun launchGuarded(block: suspend () -> Unit) {
    scope.launch {
      try {
        block()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        AppLogger.error(TAG, "Monitor task failed: ${e.message}")
      }
    }
  }

  /** Restarts the in-process core; a restart that fails ends the session. */
  internal fun handleWatchdogFailure(reason: String, failure: String) {
    // The config and JSON are captured now, so the restart uses the session that failed; with no
    // config there is no session to restart.
    val config = _config.value ?: return
    val configJson = watchedConfigJson
    launchGuarded {
      try {
        watchdogRestart(config, "$reason: $failure", configJson)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failed restart ends the session through failSession, with the restart's message or
        // else the original failure.
        failSession(reason, e.message ?: failure)
      }
    }
  }

  /**
   * cancelAndJoin waits for the monitor to finish before the ping logger stops.
   */
  private suspend fun stopMonitoring() {
    sessionJob?.cancelAndJoin()
    sessionJob = null
    sessionHandler?.stop()
  }

  /**
   * Reads from the macOS extension when it runs the tunnel, from the in-process core when there is
   * no helper tunnel and the session is not Windows TUN, and otherwise from the stats API; only
   * the stats query turns an exception into null.
   */
  private fun readTrafficBytes(): Pair<Long, Long>? {
    if (OsDetector.isMac && XrayHelper.tunDevice != null) {
      return MacNetworkExtension.traffic(trafficTags)
    }
    if (
      XrayHelper.tunDevice == null &&
        (!OsDetector.isWindows || activeMode != ConnectionMode.TUN)
    ) {
      return IncyCore.xrayTrafficBytes(trafficTags)
    }
    return try {
      StatsClient.queryXrayStatsDefaultPort(StatsClient, trafficTags, CoreConfigBuilder.STATS_API_PORT, 0)
    } catch (e: Exception) {
      null
    }
  }

  /** Runs one teardown step; a failure is reported but does not stop the remaining steps. */
  private suspend fun safeCleanup(label: String, block: suspend () -> Unit) {
    try {
      block()
    } catch (e: Exception) {
      AppLogger.error(TAG, "$label cleanup failed: ${e.message}")
      _errorMessage.value = "$label: ${e.message}"
      _connectionState.value = ConnectionState.ERROR
    }
  }

  private suspend fun startBasicMonitoring() {
    stopMonitoring()
    sessionHandler?.start(_config.value?.address)
    sessionJob = scope.launch { collectTrafficStats() }
  }

  /**
   * Looks up the server endpoint, then ensureActive stops a cancelled connect before the core
   * starts.
   */
  private suspend fun bootstrapReality(
    host: String,
    configJson: String,
    mode: ConnectionMode,
  ): ServerAddressPreparer.Prepared {
    val pinEndpoint = OsDetector.isWindows && mode == ConnectionMode.TUN
    if (pinEndpoint) {
      WindowsTunService.recoverLegacyDns()
    }
    // Only the Windows TUN path pins the endpoint here; the macOS and Linux helpers pin it themselves.
    val outcome = EndpointDnsResolver.lookupEndpoint(configJson, host, pinEndpoint)
    currentCoroutineContext().ensureActive()
    if (pinEndpoint) {
      AppLogger.info(TAG, "Reality bootstrap: endpointPinned=${outcome.pinned}")
    }
    return outcome
  }

  /**
   * Fails only on Windows when there is neither the firewall service nor elevation; on other
   * systems the check always passes.
   */
  private fun ensureKillSwitchService() {
    check(
      !(OsDetector.isWindows &&
        !WindowsTunWorker.hasFirewallService() &&
        !EndpointResolver.isElevated())
    ) {
      "The Windows kill switch needs the INCY Tunnel service. Reinstall INCY or turn the kill switch off in Settings."
    }
  }

  /**
   * On Linux, spawn failures and error code 13 texts are replaced by the escalator message; all
   * other texts pass through, and a null message becomes "unknown error".
   */
  private fun describeSpawnError(message: String?): String {
    val text = message ?: "unknown error"
    if (
      OsDetector.isLinux &&
        (text.contains("posix_spawn", ignoreCase = true) ||
          text.contains("Cannot run program", ignoreCase = true) ||
          text.contains("error=13") ||
          text.contains("error: 13"))
    ) {
      return EndpointResolver.noEscalatorMessage()
    }
    return text
  }

  /**
   * On Windows a matching hint comes first, with a blank line before the raw text; otherwise the
   * text gets a "Failed to start xray" prefix.
   */
  private fun describeCoreStartError(message: String?): String {
    val text = message ?: "unknown error"
    if (OsDetector.isWindows) {
      val hint = WindowsErrorHints.match(text)
      if (hint != null) {
        return hint.message + "\n\n" + text
      }
    }
    return "Failed to start xray: $text"
  }

  /**
   * Stops, in order, the monitor, the engine, the system proxy, the TUN layer, the helper, the
   * Windows worker, the native core and the kill switch. Each step is wrapped in safeCleanup, so a
   * failing proxy reset still lets the later steps run.
   */
  private suspend fun teardownAll() {
    safeCleanup("Statistics") { stopMonitoring() }
    safeCleanup("Standalone engine") { engine.stopXray() }
    suspendHealthWatch = false
    safeCleanup("System proxy") { SystemProxySettings.disable() }
    safeCleanup("TUN") { tunManager.stop() }
    safeCleanup("Ferrum helper") { XrayHelper.teardown().getOrThrow() }
    safeCleanup("Windows TUN") { WindowsTunWorker.stop() }
    safeCleanup("Ferrum") {
      // A non-blank string from xrayStop counts as a failure of this step.
      if (IncyCore.isNativeLoaded()) IncyCore.xrayStop()?.takeIf { it.isNotBlank() }?.let { error(it) }
    }
    safeCleanup("Kill switch") { TunnelFacade.releaseIfNeeded().getOrThrow() }
  }

  /**
   * Returns the first problem found, extension before worker, or null when both checks pass or
   * neither applies.
   */
  private fun healthCheckError(extension: Boolean, windowsTun: Boolean): String? {
    if (extension && !XrayHelper.isConnected) {
      return "The INCY network extension disconnected"
    }
    if (windowsTun && !WindowsTunWorker.isRunning()) {
      return "The INCY Windows TUN worker stopped"
    }
    return null
  }

  /**
   * The config is captured before the job starts; if a newer connect or a disconnect has replaced
   * it by then, nothing is changed. Otherwise the state becomes ERROR, so runOperation's finally
   * block tears the session down.
   */
  internal fun failSession(source: String, detail: String) {
    val config = _config.value
    runOperation {
      if (_config.value !== config) return@runOperation
      AppLogger.error(TAG, "$source: $detail")
      _errorMessage.value = detail
      _connectionState.value = ConnectionState.ERROR
    }
  }
}
