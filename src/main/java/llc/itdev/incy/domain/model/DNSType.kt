package llc.itdev.incy.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serial names are the ones RoutingProfile.normalizeKeys writes. */
@Serializable
enum class DNSType {
    /**
     * Decoding matches these serial names exactly, so changing one breaks stored values.
     */
    @SerialName("DoH") DOH,
    @SerialName("DoT") DOT,
    @SerialName("DoU") DOU,
    @SerialName("TCP") TCP,
}
