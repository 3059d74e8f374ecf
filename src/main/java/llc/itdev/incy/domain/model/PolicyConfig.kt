/*
 * Wraps an optional system policy for kotlinx.serialization; a missing key decodes to null.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PolicyConfig(
    val system: SystemPolicy? = null
)
