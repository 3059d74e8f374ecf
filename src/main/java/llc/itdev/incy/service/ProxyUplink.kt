/*
 * Finds the local network interface and source address that the system's routing would use to
 * reach the public internet, trying IPv4 first and IPv6 second. findUplink hands each address
 * family to probeUplink. probeUplink connects a UDP channel to a fixed remote target and reads
 * back the local address that the OS chose. It rejects wildcard, loopback and link-local
 * addresses, and interfaces that are down. It reports a full address for IPv4 but only the network
 * prefix for IPv6, and any IOException or UnsupportedOperationException yields null.
 */
package llc.itdev.incy.service

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.nio.channels.DatagramChannel

data class ProxyUplink(
    val interfaceName: String,
    val source: String,
) {
    /**
     * Finds the network interface and source address used to reach the public internet.
     */
    companion object UplinkFinder {
        private val ipv4Target: InetSocketAddress = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1)), 9)
        private val ipv6Target: InetSocketAddress = InetSocketAddress(InetAddress.getByName("2606:4700:4700::1111"), 9)

        fun findUplink(): ProxyUplink? {
            val ipv4 = probeUplink(
                family = StandardProtocolFamily.INET,
                target = ipv4Target
            )
            // IPv4 wins whenever it resolves; IPv6 is probed only when IPv4 yields null.
            if (ipv4 != null) return ipv4

            return probeUplink(
                family = StandardProtocolFamily.INET6,
                target = ipv6Target
            )
        }

        private fun probeUplink(family: StandardProtocolFamily, target: InetSocketAddress): ProxyUplink? {
            return try {
                // Connecting a UDP channel sends nothing; it only selects the local route and address.
                val localAddress = DatagramChannel.open(family).use { channel ->
                    channel.connect(target)
                    (channel.localAddress as InetSocketAddress).address
                }
                // A wildcard local address means the connect picked no concrete route, so there is
                // no usable uplink.
                if (localAddress.isAnyLocalAddress ||
                    localAddress.isLoopbackAddress || localAddress.isLinkLocalAddress)
                    return null
                val nif = NetworkInterface.getByInetAddress(localAddress) ?: return null
                if (!nif.isUp) return null
                val source = if (family == StandardProtocolFamily.INET6) {
                    // Mask the address down to its network prefix.
                    val interfaceAddress = nif.interfaceAddresses.firstOrNull { it.address == localAddress } ?: return null
                    val prefixLength = interfaceAddress.networkPrefixLength.toInt()
                    val maskedAddress = when {
                        // A prefix outside 1..128 (including 0) yields no uplink rather than an
                        // unmasked address.
                        prefixLength in 1..128 -> {
                            val raw = localAddress.address
                            for (i in raw.indices) {
                                // Keeps the top bitsInByte bits of each byte: with prefix 60, byte
                                // 7 keeps 4 bits (mask 0xF0), and bytes 8 onward keep 0 bits and
                                // are zeroed.
                                val bitsInByte = (prefixLength - i * 8).coerceIn(0, 8)
                                raw[i] = (raw[i].toInt() and (0xFF shl (8 - bitsInByte))).toByte()
                            }
                            InetAddress.getByAddress(raw)
                        }
                        else -> null
                    } ?: return null
                    maskedAddress.hostAddress
                } else {
                    localAddress.hostAddress
                }
                ProxyUplink(nif.name, source)
            } catch (_: IOException) {
                null
            } catch (_: UnsupportedOperationException) {
                null
            }
        }
    }
}
