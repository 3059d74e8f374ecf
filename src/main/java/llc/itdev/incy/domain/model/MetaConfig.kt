/*
 * Serializable holder for an optional server description, null when absent.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MetaConfig(
    val serverDescription: String? = null
)
