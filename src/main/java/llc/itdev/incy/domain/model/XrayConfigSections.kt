/*
 * Serializable mirrors of individual Xray config sections. Free-form parts such as DNS servers and
 * inbound settings are kept as raw JsonElement values, so any shape passes through.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// The remaining sections of XrayFullConfig; every field defaults to null, so absent keys decode.

@Serializable
data class DnsConfig(
    val servers: List<JsonElement>? = null,
    val queryStrategy: String? = null,
)

/**
 * settings stays a raw key-to-JSON map because its shape depends on the inbound protocol.
 */
@Serializable
data class InboundConfig(
    val tag: String? = null,
    val listen: String? = null,
    val port: Int? = null,
    val protocol: String? = null,
    val settings: Map<String, JsonElement>? = null,
    val sniffing: SniffingConfig? = null,
)

@Serializable
data class RoutingConfig(
    val domainStrategy: String? = null,
    val rules: List<XrayRoutingRule>? = null,
    val balancers: List<BalancerConfig>? = null,
)

@Serializable
data class BurstObservatory(
    val subjectSelector: List<String>? = null,
    val pingConfig: PingConfig? = null,
)

@Serializable
data class LogConfig(
    val loglevel: String? = null,
    val access: String? = null,
    val error: String? = null,
)

/**
 * A null flag keeps "not given" apart from an explicit false.
 */
@Serializable
data class SystemPolicy(
    val statsInboundUplink: Boolean? = null,
    val statsInboundDownlink: Boolean? = null,
    val statsOutboundUplink: Boolean? = null,
    val statsOutboundDownlink: Boolean? = null,
)

@Serializable
data class TlsSettings(
    val serverName: String? = null,
    val allowInsecure: Boolean? = null,
    val alpn: List<String>? = null,
    val fingerprint: String? = null,
)
