/*
 * Serializable set of four routing kinds, stored by constant name.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class RoutingType {
    GLOBAL,
    BYPASS_LAN,
    BYPASS_REGION,
    CUSTOM,
}
