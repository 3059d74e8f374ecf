package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Runs [onRebuilt] to rebuild the TUN routes and restore DNS capture, unless
 * the connection is no longer CONNECTED or the active config changed
 * meanwhile.
 */
internal suspend fun VpnConnectionManager.tunRouteRebuild(
  config: VLESSConfig,
  tag: String,
  onRebuilt: () -> Unit,
) {
  // Same guard as the watchdog restart: identity check on config keeps a late rebuild from
  // touching a newer session's routes.
  if (connectionStateMutable.value != ConnectionState.CONNECTED ||
      configMutable.value !== config
  ) return
  AppLogger.info("VpnSvc", "$tag: rebuilding TUN routes and restoring DNS capture")
  // Runs synchronously in the caller's coroutine; any exception propagates to the launcher.
  onRebuilt()
}
