package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState

/**
 * Ends the session in ERROR with the message reported by
 * [checkTunnelHealth], only while CONNECTED.
 */
internal suspend fun VpnConnectionManager.errorState(tunActive: Boolean, dnsActive: Boolean) {
  if (connectionStateMutable.value != ConnectionState.CONNECTED) return
  // Health is re-checked here because the monitor only launched this; the problem may have cleared
  // meanwhile.
  val error = checkTunnelHealth(tunActive, dnsActive) ?: return
  // failSession publishes the message before the ERROR state and tears the session down.
  failSession("Health check", error)
}
