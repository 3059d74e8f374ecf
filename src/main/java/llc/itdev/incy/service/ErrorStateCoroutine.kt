package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState

/**
 * Moves the connection to ERROR with the message reported by
 * [checkTunnelHealth], only while CONNECTED.
 */
internal suspend fun VpnConnectionManager.errorState(tunActive: Boolean, dnsActive: Boolean) {
  if (connectionStateMutable.value != ConnectionState.CONNECTED) return
  // Health is re-checked here because the monitor only launched this; the problem may have cleared
  // meanwhile.
  val error = checkTunnelHealth(tunActive, dnsActive) ?: return
  AppLogger.error("VpnSvc", error)
  errorMutable.value = error
  // Error is published before state so observers of ERROR already see the message.
  connectionStateMutable.value = ConnectionState.ERROR
}
