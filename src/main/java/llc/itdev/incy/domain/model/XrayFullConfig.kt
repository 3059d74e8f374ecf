/*
 * Models one full Xray configuration as a serializable data class; only id and outbounds are
 * required, and every other section defaults to null.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Because id and outbounds have no defaults, decoding fails when either key is absent.
 */
@Serializable
data class XrayFullConfig(
    val id: String,
    val remarks: String? = null,
    val dns: DnsConfig? = null,
    val inbounds: List<InboundConfig>? = null,
    val outbounds: List<OutboundConfig>,
    val routing: RoutingConfig? = null,
    val burstObservatory: BurstObservatory? = null,
    val policy: PolicyConfig? = null,
    val log: LogConfig? = null,
    val meta: MetaConfig? = null
)
