/*
 * Suspend helpers that each run one stop, teardown, refresh or connect step against shared engine
 * and platform objects. The connect helper reports its outcome through shared mutable holders for
 * connection state, config, error and connection start time. It clears the config whenever it does
 * not connect.
 */
package llc.itdev.incy.service

import java.util.concurrent.CancellationException

import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.SystemProxySettings
import llc.itdev.incy.platform.TunnelFacade
import llc.itdev.incy.platform.WindowsTunWorker

private suspend fun serviceRefreshLambda() {
    getConfig()
}

private suspend fun serviceLoadLambda() {
    StandaloneEngine.stop()
}

private suspend fun proxyDisableLambda() {
    SystemProxySettings.disable()
}

private suspend fun tunnelStopLambda() {
    tunManager.stop()
}

private suspend fun serviceRetryLambda() {
    // Full teardown runs only when a tun device exists, otherwise only tunnel cleanup; getOrThrow
    // turns a failed Result into a thrown exception.
    if (XrayHelper.tunDevice != null) {
        XrayHelper.teardown().getOrThrow()
    } else {
        XrayHelper.cleanupTunnel().getOrThrow()
    }
}

private suspend fun windowsTunStopLambda() {
    WindowsTunWorker.stop()
}

private suspend fun serviceShutdownLambda() {
    platformEngine.shutdown()
}

private suspend fun wakeLockReleaseLambda() {
    TunnelFacade.releaseIfNeeded().getOrThrow()
}

private suspend fun vlessConnectLambda(config: VLESSConfig) {
    try {
        val auth = if (config.protocol == ProxyProtocol.OPENCONNECT) {
            // Without a fetcher the connection proceeds with empty auth
            val fetcher = remoteFetcher
            if (fetcher != null) StandaloneEngine.runOpenConnectAuth(config, fetcher) else ""
        } else {
            ""
        }
        // A null auth ends as DISCONNECTED rather than ERROR, and no error message is set.
        if (auth == null) {
            connectionStateMutable.value = ConnectionState.DISCONNECTED
            configMutable.value = null
            return
        }
        // A non-null return from start is treated as the error text.
        val err = StandaloneEngine.start(config, auth)
        if (err != null) {
            errorMutable.value = err
            connectionStateMutable.value = ConnectionState.ERROR
            configMutable.value = null
            return
        }
        setRouteGuardSuspended(true)
        connectedSinceMutable.value = System.currentTimeMillis()
        connectionStateMutable.value = ConnectionState.CONNECTED
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none.
        val msg = e.message ?: "Ошибка подключения"
        errorMutable.value = msg
        connectionStateMutable.value = ConnectionState.ERROR
        configMutable.value = null
    }
}
