package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.TunnelService

/**
 * macOS 平台的 TunnelService 占位实现。
 */
class MacTunManager : TunnelService {

    private val mutableRunning = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = mutableRunning.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String,
        socksPassword: String,
        preferredIPType: String
    ): Result<Unit> {
        // Arguments are ignored; start only sets the flag and always succeeds.
        mutableRunning.value = true
        return Result.success(Unit)
    }

    override suspend fun stop() {
        mutableRunning.value = false
    }

    override fun destroy() {
        // destroy isn't suspending, so runBlocking blocks the caller until stop has cleared the
        // flag.
        runBlocking { stop() }
    }
}
