/*
 * Defines starting and stopping a tunnel behind a local SOCKS port, with running state exposed as
 * a StateFlow. It also holds shared constants for the TUN device, its address, its MTU and the
 * default port.
 */
package llc.itdev.incy.platform

import kotlinx.coroutines.flow.StateFlow

interface TunnelService {
    suspend fun start(
        socksPort: Int = SOCKS_PORT,
        serverAddress: String? = null,
        useFragmentation: Boolean = false,
        logLevel: String = "warn",
        socksUsername: String? = null,
        socksPassword: String? = null,
        preferredIPType: String = "ipv4",
    ): Result<Unit>

    suspend fun stop()
    fun destroy()
    val isRunning: StateFlow<Boolean>

    companion object {
        const val TUN_MTU = 8500
        // Also used as the default port in ProxyController.enable.
        const val SOCKS_PORT = 10808

        val TUN_DEVICE: String
            get() = "tun_incy"

        const val LEGACY_TUN_DEVICE = "wwan99"

        const val TUN_ADDRESS = "198.18.0.1"
    }
}
