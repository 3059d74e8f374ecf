/*
 * Xray routing domain strategies, encoded with Xray's spelling rather than the constant names.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serial names are Xray's `routing.domainStrategy` values. */
@Serializable
enum class DomainStrategy {
    @SerialName("AsIs") AS_IS,
    @SerialName("IPIfNonMatch") IP_IF_NON_MATCH,
    @SerialName("IPOnDemand") IP_ON_DEMAND,
}
