package llc.itdev.incy.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Order in which the block, proxy and direct rule groups are applied. */
@Serializable
enum class RouteOrder {
    /**
     * Each serial name lists the groups in application order; changing one no longer matches
     * stored values.
     */
    @SerialName("block-proxy-direct") BLOCK_PROXY_DIRECT,
    @SerialName("block-direct-proxy") BLOCK_DIRECT_PROXY,
    @SerialName("proxy-direct-block") PROXY_DIRECT_BLOCK,
    @SerialName("proxy-block-direct") PROXY_BLOCK_DIRECT,
    @SerialName("direct-proxy-block") DIRECT_PROXY_BLOCK,
    @SerialName("direct-block-proxy") DIRECT_BLOCK_PROXY,
}
