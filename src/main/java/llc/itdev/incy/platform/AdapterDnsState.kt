package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

/**
 * capturedServers defaults to null, so JSON without this field still deserializes.
 */
@Serializable
data class AdapterDnsState(
    val guid: String,
    val family: String,
    val servers: List<String>,
    val capturedServers: List<String>? = null
)
