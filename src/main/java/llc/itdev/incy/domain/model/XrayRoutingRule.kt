/*
 * A serializable routing rule in which only type is required. Every matcher and target field is
 * nullable and defaults to null.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class XrayRoutingRule(
    val type: String,
    val inboundTag: List<String>? = null,
    val outboundTag: String? = null,
    val balancerTag: String? = null,
    val domain: List<String>? = null,
    val ip: List<String>? = null,
    val port: String? = null,
    val network: String? = null,
    val protocol: List<String>? = null
)
