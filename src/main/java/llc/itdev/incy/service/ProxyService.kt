/*
 * Provides a TunnelService whose start ignores every argument, sets the running flag and always
 * reports success, while stop clears the flag; collectors of isRunning see only these flag
 * changes.
 */
package llc.itdev.incy.service

import kotlin.Result
import llc.itdev.incy.platform.TunnelService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking

class ProxyService : TunnelService {
    private val runningState = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = runningState.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String
    ): Result<Unit> {
        runningState.value = true
        return Result.success(Unit)
    }

    override suspend fun stop() {
        runningState.value = false
    }

    override fun destroy() {
        // runBlocking blocks the calling thread until stop returns.
        runBlocking { stop() }
    }
}
