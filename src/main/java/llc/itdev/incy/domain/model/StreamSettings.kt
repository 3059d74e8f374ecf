/*
 * Holds serializable stream options: network and security strings plus nested RealitySettings and
 * TlsSettings.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so StreamSettings() is valid and decoding accepts input with any
 * keys missing.
 */
@Serializable
data class StreamSettings(
    val network: String? = null,
    val security: String? = null,
    val realitySettings: RealitySettings? = null,
    val tlsSettings: TlsSettings? = null,
)
