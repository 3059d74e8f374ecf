/*
 * Serializable balancer settings; only fallbackTag and __name__ may be omitted, defaulting to
 * null.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BalancerConfig(
    val tag: String,
    val selector: List<String>,
    val strategy: BalancerStrategy,
    val fallbackTag: String? = null,
    val __name__: String? = null
)
