package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ProcessMemoryDiagnostics

/**
 * Restarts the proxy core after a watchdog failure and waits until the local
 * SOCKS port answers again. Does nothing if the connection is no longer
 * CONNECTED or the active config changed meanwhile.
 */
internal suspend fun VpnConnectionManager.watchdogRestart(
  config: VLESSConfig,
  tag: String,
  configJson: String,
) {
  // Reference comparison: a config equal in value but replaced by a new instance still counts as
  // changed, so a stale watchdog request never restarts a newer session.
  if (connectionStateMutable.value != ConnectionState.CONNECTED ||
      configMutable.value !== config
  ) return
  AppLogger.warn(
    "VpnSvc",
    "Watchdog: restarting the proxy core ($tag); ${ProcessMemoryDiagnostics.snapshot()}",
  )
  // A failed start throws here, so the readiness wait and success log are skipped.
  platformEngine.startXray(configJson).getOrThrow()
  val answered = platformEngine.awaitSocksReady(activeSocksPort)
  check(answered) { "The proxy core did not answer after a watchdog restart" }
  AppLogger.info("VpnSvc", "Watchdog: proxy core restarted")
}
