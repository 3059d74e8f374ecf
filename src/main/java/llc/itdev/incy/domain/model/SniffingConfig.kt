/*
 * Holds serializable sniffing options as a plain value.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Only enabled is required; destOverride and routeOnly default to null when missing from decoded
 * input.
 */
@Serializable
data class SniffingConfig(
    val enabled: Boolean,
    val destOverride: List<String>? = null,
    val routeOnly: Boolean? = null,
)
