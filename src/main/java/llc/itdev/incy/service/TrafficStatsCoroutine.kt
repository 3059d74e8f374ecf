package llc.itdev.incy.service

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import llc.itdev.incy.domain.model.ConnectionInfo
import llc.itdev.incy.domain.model.ConnectionState

/**
 * Publishes 1 Hz traffic statistics from the [StandaloneEngine] counters and
 * reports the totals to the session handler. Runs only while CONNECTED.
 */
internal suspend fun VpnConnectionManager.collectTrafficStats() {
  var lastUpBytes: Long
  var lastDownBytes: Long
  lastUpBytes = 0L
  lastDownBytes = 0L
  while (currentCoroutineContext().isActive &&
    connectionStateMutable.value == ConnectionState.CONNECTED
  ) {
    delay(1000)
    val host = StandaloneEngine.getStats()
    // Totals go to the session handler every tick, before rates are computed.
    sessionHandler?.onTraffic(host.first, host.second)
    // Derive rates from the cumulative counters
    val rateUp = if (lastUpBytes > 0) host.first - lastUpBytes else 0L
    // Rate is bytes over one delay period, assuming ticks are about 1000 ms apart; a counter reset
    // gives a negative rate here.
    val rateDown = if (lastDownBytes > 0) host.second - lastDownBytes else 0L
    lastUpBytes = host.first
    lastDownBytes = host.second
    trafficStatsMutable.value = ConnectionInfo(
      uploadBytes = rateUp,
      downloadBytes = rateDown,
      totalUploadBytes = host.first,
      totalDownloadBytes = host.second,
      connectedSince = connectedSinceMutable.value,
    )
  }
}
