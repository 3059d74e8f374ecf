package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ConnectionInfo
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.MacPhysicalRoute
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.VisibilityState
import llc.itdev.incy.util.SocksProbe

/**
 * Connection monitor, ticking once a second while CONNECTED: reports tunnel
 * health errors, detects sleep/wake gaps and uplink changes, runs the core
 * watchdog probes and publishes traffic statistics (every tick while the
 * window is visible or on Mac, otherwise every 10th tick).
 */
internal suspend fun VpnConnectionManager.connectionMonitor(
  tracker: RouteDebouncer<ProxyUplink>?,
  routeTracker: RouteDebouncer<MacPhysicalRoute>?,
  route: MacPhysicalRoute?,
  watchdog: HealthMonitor?,
  reason: String,
  tunActive: Boolean,
  dnsActive: Boolean,
  probeSpec: SocksProbe.SocksCredentials?,
) {
  var lastTick = System.currentTimeMillis()
  var tick = 0L
  var upBytes = 0L
  var downBytes = 0L
  var lastSampleTime = lastTick
  var lastDownTotal: Long? = null
  var lastMode: HealthMonitor.ProbeMode? = null
  var lastProbeOk = false
  while (currentCoroutineContext().isActive &&
    connectionStateMutable.value == ConnectionState.CONNECTED
  ) {
    delay(1000)
    tick++

    if (checkTunnelHealth(tunActive, dnsActive) != null) {
      // Launched separately and the tick skipped, so no probes, resume handling or stats run on an
      // unhealthy tunnel.
      launchGuarded { errorState(tunActive, dnsActive) }
      continue
    }

    // A long gap between ticks means the system was asleep.
    val now = System.currentTimeMillis()
    // Ticks are about 1 s apart; a gap over 15 s, e.g. 90 000 ms after a lid close, is treated as
    // a wake.
    if (now - lastTick > 15_000) onSystemResumed()
    lastTick = now

    if (tracker != null && tracker.confirm(ProxyUplink.findUplink())) {
      // Rechecks cancellation after the uplink lookup before triggering a reprobe.
      currentCoroutineContext().ensureActive()
      if (connectionStateMutable.value == ConnectionState.CONNECTED &&
        IncyCore.refreshBurstObservatoryAfterUplinkChange()
      ) {
        AppLogger.info("VpnSvc", "Reprobing burstObservatory after uplink change")
      }
    }
    // Returns non-null only once the physical route has settled on a change.
    val settledRoute = route?.let { routeTracker?.settle(MacPhysicalRoute.current(), it) }
    if (settledRoute != null) reinstallRoute("Physical uplink changed", settledRoute)

    // Watchdog half: a stopped core counts as a failed probe; otherwise the
    // monitor's mode picks the local port probe or the end-to-end probe.
    if (watchdog != null && !engineController.isRunning) {
      lastProbeOk = platformEngine.running.value
      lastMode = if (!lastProbeOk) HealthMonitor.ProbeMode.INBOUND else
        watchdog.modeFor(now, lastDownTotal)
      val probeOk = when {
        !lastProbeOk -> false
        lastMode == HealthMonitor.ProbeMode.INBOUND ->
          runInterruptible(Dispatchers.IO) { probeLocalProxy() }
        lastMode == HealthMonitor.ProbeMode.END_TO_END ->
          runInterruptible(Dispatchers.IO) { probeEndToEnd(probeSpec) }
        else -> true
      }
      // NONE means the monitor wants no probe this tick, so no restart decision is made.
      if (lastMode != HealthMonitor.ProbeMode.NONE) {
        if (!probeOk && lastProbeOk)
          AppLogger.warn("VpnSvc", "Watchdog: $lastMode probe of :$activeSocksPort failed")
        // The last argument flags that the core was not running rather than a probe failing.
        if (watchdog.shouldRestart(now, lastMode, probeOk, !lastProbeOk)) {
          // Restart time is recorded before handling so the monitor can space later restarts.
          watchdog.markRestart(now)
          val failure = if (!lastProbeOk) "core is not running"
            else "$lastMode probe failed repeatedly"
          handleWatchdogFailure(reason, failure)
        }
      }
    }

    // Traffic half: every tick while the window is visible or on Mac,
    // otherwise only every 10th tick.
    if (!VisibilityState.visible.value && !OsDetector.isMac && tick % 10 != 0L) continue

    // Rates are derived from the cumulative counters over the elapsed seconds.
    val pair = readTrafficPair()
    // The handler is called even with null counters; rate state is only updated with real data.
    sessionHandler?.onTraffic(pair?.first, pair?.second)
    if (pair == null) continue
    // Feeds the watchdog's mode choice with the latest download total.
    lastDownTotal = pair.second
    // Divides by real elapsed seconds: 20 000 bytes over 10 s hidden gives 2000 B/s. At least 1
    // avoids division by zero.
    val elapsedSec = ((now - lastSampleTime) / 1000).coerceAtLeast(1)
    lastSampleTime = now
    // Negative deltas after a counter reset are clamped to 0.
    val rateUp = if (upBytes > 0) ((pair.first - upBytes).coerceAtLeast(0) / elapsedSec) else 0L
    val rateDown = if (downBytes > 0) ((pair.second - downBytes).coerceAtLeast(0) / elapsedSec) else 0L
    upBytes = pair.first; downBytes = pair.second
    trafficStatsMutable.value = ConnectionInfo(
      uploadBytes = rateUp, downloadBytes = rateDown,
      totalUploadBytes = pair.first, totalDownloadBytes = pair.second, connectedSince = connectedSinceMutable.value)
  }
}

/** Checks whether the session's local SOCKS port is open. */
private fun VpnConnectionManager.probeLocalProxy(): Boolean =
  platformEngine.isSocksPortOpen(activeSocksPort, 3000)

/** End-to-end probe through the local SOCKS listener to www.gstatic.com/generate_204. */
private fun VpnConnectionManager.probeEndToEnd(
  spec: SocksProbe.SocksCredentials?,
): Boolean = HealthMonitor.ProbeClient.probe(
  activeSocksPort, spec,
  10000,
  "www.gstatic.com", "/generate_204",
)
