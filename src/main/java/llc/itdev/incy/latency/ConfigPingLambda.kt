/*
 * Measures one config's ping through the owner's connection service and returns the service's
 * nullable result.
 */
package llc.itdev.incy.latency

import llc.itdev.incy.domain.model.VLESSConfig

/**
 * host is passed as protocol and path as label, while port counts seconds of timeout, so 3 gives
 * 3000 ms.
 */
internal class ConfigPingLambda(
    private val owner: VpnViewModel,
    private val config: VLESSConfig,
    private val host: String,
    private val port: Int,
    private val path: String,
) {

    // Relies on the service's default for the pre-resolved address.
    suspend operator fun invoke(): Int? =
        owner.connectionService.measurePing(
            config = config,
            protocol = host,
            timeoutMs = port * 1000,
            label = path,
        )
}
