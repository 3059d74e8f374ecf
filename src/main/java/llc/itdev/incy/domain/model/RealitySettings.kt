/*
 * Immutable holder for five optional settings values, all nullable strings plus one boolean.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Null defaults make every key optional when decoding.
 */
@Serializable
data class RealitySettings(
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val serverName: String? = null,
    val shortId: String? = null,
    val show: Boolean? = null,
)
