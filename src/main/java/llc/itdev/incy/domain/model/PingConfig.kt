/*
 * Carries ping settings decoded by kotlinx.serialization.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so input missing any key still decodes.
 */
@Serializable
data class PingConfig(
    val connectivity: String? = null,
    val destination: String? = null,
    val interval: String? = null,
    val sampling: Int? = null,
    val timeout: String? = null
)
