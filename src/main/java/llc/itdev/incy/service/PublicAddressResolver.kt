/*
 * Picks the first address a host resolves to that lies outside the mapped DNS and TUN gateway
 * ranges. The range check also unwraps IPv4-mapped IPv6 addresses.
 */
package llc.itdev.incy.service

import java.net.InetAddress

internal object PublicAddressResolver {
    // True for IPv4 (or IPv4-mapped IPv6) addresses in 240.0.0.0/4 or 198.18.0.0/15,
    // the ranges used by the TUN gateway and mapped DNS.
    fun isMappedDnsAddress(address: InetAddress): Boolean {
        val bytes = address.address
        if (bytes.size == 16) {
            // A 16-byte address counts only when it is IPv4-mapped (ten zero bytes, then two 0xFF
            // bytes), so any other IPv6 address returns false.
            val mappedIpv4 = bytes.take(10).all { it.toInt() == 0 } &&
                bytes[10].toInt() == -1 && bytes[11].toInt() == -1
            if (!mappedIpv4) return false
            return isMappedDnsAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
        }
        if (bytes.size != 4) return false
        val first = bytes[0].toInt() and 0xFF
        val second = bytes[1].toInt() and 0xFF
        if (first >= 240) return true
        return first == 198 && (second == 18 || second == 19)
    }

    /**
     * Returns null when every resolved address falls in those ranges.
     */
    fun resolvePublicAddress(host: String): String? =
        InetAddress.getAllByName(host)
            .firstOrNull { !isMappedDnsAddress(it) }
            ?.hostAddress
}
