/*
 * Serializable record of per-adapter DNS state whose version field defaults to 2.
 */
package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

@Serializable internal data class DnsSnapshot(val version: Int = 2, val adapters: List<AdapterDnsState>)
