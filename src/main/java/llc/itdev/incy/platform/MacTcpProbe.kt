/*
 * Measures TCP connect time to a host over a chosen macOS network interface, calling libc through
 * JNA so the socket can be pinned to that interface. test picks the interface, then connect binds
 * the socket, makes it non-blocking, connects with a poll timeout and reports whole milliseconds.
 * Any failure returns null, and the socket is closed on every path.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import llc.itdev.incy.service.XrayHelper
import java.net.InetAddress
import java.net.NetworkInterface

object MacTcpProbe {
    interface LibC : Library {
        fun socket(domain: Int, type: Int, protocol: Int): Int
        fun fcntl(fd: Int, command: Int, value: Int): Int
        fun setsockopt(
            fd: Int,
            level: Int,
            option: Int,
            value: Pointer,
            length: Int,
        ): Int
        fun getsockopt(
            fd: Int,
            level: Int,
            option: Int,
            value: IntByReference,
            length: IntByReference,
        ): Int
        fun connect(fd: Int, address: Pointer, length: Int): Int
        fun poll(fds: Pointer, count: Int, timeout: Int): Int
        fun close(fd: Int): Int
    }

    private val libc by lazy { Native.load("System", LibC::class.java) }

    fun test(address: InetAddress, port: Int, timeoutMs: Int): Int? {
        if (isMapped(address)) return null
        val name = XrayHelper.routeInterfaceName
        val interfaces = NetworkInterface.getNetworkInterfaces()
            ?.toList()
            .orEmpty()
        // The interface from XrayHelper.routeInterfaceName wins if it is up; otherwise the first
        // up, non-loopback en* interface with a non-link-local address of the target's family is
        // used, or null if there is none.
        val interfaceInfo = interfaces.firstOrNull {
            it.name == name && it.isUp
        } ?: interfaces.firstOrNull {
            it.name.startsWith("en") &&
                it.isUp &&
                !it.isLoopback &&
                it.inetAddresses.toList().any { candidate ->
                    (candidate is java.net.Inet6Address) ==
                        (address is java.net.Inet6Address) &&
                        !candidate.isLinkLocalAddress
                }
        } ?: return null
        return connect(address, port, timeoutMs, interfaceInfo.index)
    }

    internal fun connect(
        address: InetAddress,
        port: Int,
        timeoutMs: Int,
        interfaceIndex: Int,
    ): Int? {
        // Bad ports, non-positive timeouts and non-positive interface indexes return null before
        // any socket is opened.
        if (!OsDetector.isMac || port !in 1..65535 || timeoutMs <= 0 || interfaceIndex <= 0) {
            return null
        }

        val ipv6 = address is java.net.Inet6Address
        // AF_INET6 = 30, AF_INET = 2 on macOS; type 1 = SOCK_STREAM
        val family = if (ipv6) 30 else 2
        val fd = libc.socket(family, 1, 0)
        if (fd < 0) return null

        try {
            // Bind the socket to the interface (IPV6_BOUND_IF / IP_BOUND_IF).
            Memory(Int.SIZE_BYTES.toLong()).use { index ->
                index.setInt(0, interfaceIndex)
                val level = if (ipv6) 41 else 0
                val option = if (ipv6) 125 else 25
                // The interface index is passed as a native int, and a setsockopt failure returns
                // null.
                if (libc.setsockopt(fd, level, option, index, Int.SIZE_BYTES) != 0) {
                    return null
                }
            }

            // F_GETFL / F_SETFL with O_NONBLOCK
            val flags = libc.fcntl(fd, 3, 0)
            // The existing flags are kept and non-blocking is added, so connect returns at once
            // and poll enforces timeoutMs.
            if (flags < 0 || libc.fcntl(fd, 4, flags or 4) != 0) {
                return null
            }

            // sockaddr_in6 (28 bytes) or sockaddr_in (16 bytes)
            val size = if (ipv6) 28 else 16
            // The block's value is the elapsed time rounded up to whole milliseconds, at least 1:
            // 1,200,000 ns gives (1,200,000 + 999,999) / 1,000,000 = 2.
            return Memory(size.toLong()).use { target ->
                target.clear()
                // Layout is length, family, big-endian port, then the address at offset 4 for IPv4
                // or 8 for IPv6; port 443 is written as 0x01, 0xBB.
                target.setByte(0, size.toByte())
                target.setByte(1, (if (ipv6) 30 else 2).toByte())
                target.setByte(2, (port ushr 8).toByte())
                target.setByte(3, port.toByte())
                target.write(
                    if (ipv6) 8L else 4L,
                    address.address,
                    0,
                    address.address.size,
                )
                if (ipv6) {
                    // The scope id stays zero for IPv6 addresses that have none.
                    target.setInt(24, (address as java.net.Inet6Address).scopeId)
                }

                // Timing starts just before connect, so it measures the connection and not socket
                // setup.
                val startedAt = System.nanoTime()
                // A zero return means the connection finished at once and goes straight to the
                // timing below.
                if (libc.connect(fd, target, size) != 0) {
                    // EINPROGRESS
                    val pending = Native.getLastError() == 36
                    if (!pending) return null
                    // struct pollfd with POLLOUT
                    val ready = Memory(8).use { request ->
                        request.clear()
                        request.setInt(0, fd)
                        request.setShort(4, 4)
                        // poll returns 0 on timeout and a negative value on error, and both count
                        // as not ready.
                        libc.poll(request, 1, timeoutMs) > 0
                    }
                    if (!ready) return null

                    // SOL_SOCKET / SO_ERROR
                    val errorValue = IntByReference()
                    val errorSize = IntByReference(Int.SIZE_BYTES)
                    val okay = libc.getsockopt(
                        fd,
                        0xffff,
                        0x1007,
                        errorValue,
                        errorSize,
                    ) == 0
                    if (!okay || errorValue.value != 0) return null
                }

                ((System.nanoTime() - startedAt + 999_999) / 1_000_000)
                    .toInt()
                    .coerceAtLeast(1)
            }
        } finally {
            // Closing in finally covers every early null return as well as the success path.
            libc.close(fd)
        }
    }

    // IPv4 addresses in 240.0.0.0/4 or 198.18.0.0/15.
    internal fun isMapped(address: InetAddress): Boolean {
        val bytes = address.address
        return bytes.size == 4 && (
            bytes[0].toInt() and 0xff >= 240 ||
                bytes[0].toInt() and 0xff == 198 &&
                bytes[1].toInt() and 0xfe == 18
            )
    }
}
