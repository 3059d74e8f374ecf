/*
 * Keeps a running flag in one state flow, exposed read-only as isRunning: both start overloads set
 * it true and stop sets it false. Only the config-based start reaches XrayHelper, and it sets the
 * flag after that call succeeds.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.TunnelService

/**
 * macOS 平台的 TunnelService 占位实现。
 */
class MacTunManager : TunnelService, TunManager {

    private val mutableRunning = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = mutableRunning.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String
    ): Result<Unit> {
        mutableRunning.value = true
        return Result.success(Unit)
    }

    /** Hands the config to the network extension through [XrayHelper]. */
    override suspend fun start(
        configJson: String,
        tag: String,
        bypassLan: Boolean,
        blockQuic: Boolean,
        bypassApps: List<String>,
        bypassRoutes: List<String>,
        allowIpv6: Boolean,
        killSwitch: Boolean,
        serverIp: String?,
        primaryDns: String,
        secondaryDns: String?,
        domesticDns: String?,
        dnsStrategy: String,
    ) {
        // getOrThrow rethrows a failed result, so a failure skips the next line and isRunning
        // stays false; DNS is enabled only when primaryDns is non-blank.
        XrayHelper.startTunnel(configJson, tag, bypassRoutes, enableDns = primaryDns.isNotBlank()).getOrThrow()
        mutableRunning.value = true
    }

    override suspend fun stop() {
        mutableRunning.value = false
    }

    override fun destroy() {
        // runBlocking lets the non-suspending destroy call the suspending stop, blocking the
        // calling thread until it returns.
        runBlocking { stop() }
    }
}
