/*
 * Serializable strategy holding only a type string, which has no default.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BalancerStrategy(val type: String)
