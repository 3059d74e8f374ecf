package llc.itdev.incy.platform

/**
 * Adapter DNS access used by the Windows DNS recovery: reads and applies per-adapter servers,
 * serialized by a cross-process recovery lock.
 */
internal interface DnsController {
    fun <T> withRecoveryLock(block: () -> T): T
    fun armRecovery(states: List<AdapterDnsState>, dnsIp: String)
    fun disarmRecovery()

    /** Static servers of the adapter [guid] for [family] ("ipv4"/"ipv6"); null if no such adapter. */
    fun read(guid: String, family: String): List<String>?

    /** The adapter's interface index, or null when it is gone. */
    fun indexOf(guid: String): Int?

    /** Sets the adapter's servers; an empty list returns it to DHCP. */
    fun apply(index: Int, family: String, servers: List<String>)
}
