/*
 * Serializable outbound entry named by tag and protocol, with settings kept as raw JSON elements.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class OutboundConfig(
    val tag: String,
    val protocol: String,
    val settings: Map<String, JsonElement>? = null,
    val streamSettings: StreamSettings? = null
)
