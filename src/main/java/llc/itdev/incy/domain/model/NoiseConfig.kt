/*
 * Serializable noise settings whose packet and delay values are range strings.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NoiseConfig(
    val type: String = "rand",
    val packet: String = "50-100",
    val delay: String = "10-16"
)
