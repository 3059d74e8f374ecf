package llc.itdev.incy.service

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import llc.itdev.incy.util.SocksProbe

/**
 * Decides, tick by tick, how the core watchdog probes the local proxy and when a failing core is
 * restarted: a local port probe every [PROBE_INTERVAL_MS], an end-to-end probe once downloads have
 * stalled for [STALL_MS], and a restart after [FAILURES_BEFORE_RESTART] failed probes in a row (at
 * once when the core is down), never twice within [RESTART_COOLDOWN_MS].
 */
class HealthMonitor {
    enum class ProbeMode { NONE, INBOUND, END_TO_END }

    private var lastProbeAt = 0L
    private var lastDown: Long? = null
    private var lastProgressAt = 0L
    private var failures = 0
    private var lastRestartAt = 0L

    fun modeFor(now: Long, down: Long?): ProbeMode {
        // Calls within the interval return NONE and leave the timer as it was.
        if (now - lastProbeAt < PROBE_INTERVAL_MS) return ProbeMode.NONE
        lastProbeAt = now
        // The first call, or a changed download counter, counts as progress; a null counter never
        // does. With the counter unchanged from t=0, END_TO_END starts at t=30000.
        if (lastProgressAt == 0L || (down != null && down != lastDown)) {
            lastDown = down
            lastProgressAt = now
            return ProbeMode.INBOUND
        }
        return if (now - lastProgressAt >= STALL_MS) ProbeMode.END_TO_END else ProbeMode.INBOUND
    }

    fun shouldRestart(now: Long, mode: ProbeMode?, ok: Boolean, coreDown: Boolean): Boolean {
        if (ok) {
            failures = 0
            return false
        }
        // Failures are counted during the cooldown too, so a restart may fire on the first failure
        // after it ends.
        failures++
        if (lastRestartAt != 0L && now - lastRestartAt < RESTART_COOLDOWN_MS) return false
        // A down core restarts on the first failure; otherwise after three in a row.
        return coreDown || failures >= FAILURES_BEFORE_RESTART
    }

    fun markRestart(now: Long) {
        lastRestartAt = now
        failures = 0
        // The stall timer starts over from the restart.
        lastProgressAt = now
    }

    /** An HTTP GET through the local SOCKS5 inbound; true when the target answers with a status line. */
    object ProbeClient {
        fun probe(port: Int, creds: SocksProbe.SocksCredentials?, timeoutMs: Int, host: String, path: String): Boolean =
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
                    socket.soTimeout = timeoutMs
                    val out = socket.getOutputStream()
                    val input = socket.getInputStream()
                    // SOCKS5 methods: 0 is no auth, 2 is username/password; the proxy must choose
                    // the same one.
                    val method: Byte = if (creds == null) 0 else 2
                    out.write(byteArrayOf(5, 1, method))
                    if (input.read() != 5 || input.read() != method.toInt()) return false
                    if (creds != null) {
                        val user = creds.username.toByteArray()
                        val pass = creds.password.toByteArray()
                        // Username/password sub-negotiation, version 1, with each length in a
                        // single byte.
                        out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                        if (input.read() != 1 || input.read() != 0) return false
                    }
                    val name = host.toByteArray()
                    // CONNECT to a domain name (address type 3) on port 80.
                    out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf(0, 80))
                    if (input.read() != 5 || input.read() != 0) return false
                    // Skips the reserved byte.
                    input.read()
                    // Skips the bound address of the reply.
                    val skip = when (input.read()) {
                        // Bound address: 4 bytes for IPv4, 16 for IPv6, or a length byte then the
                        // name; 2 port bytes follow.
                        1 -> 4
                        4 -> 16
                        3 -> input.read()
                        else -> return false
                    } + 2
                    repeat(skip) { input.read() }
                    out.write("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
                    // Any status counts: "HTTP/1.1 503" passes as well as "HTTP/1.1 200".
                    String(input.readNBytes(12)).startsWith("HTTP/1.")
                }
            } catch (_: IOException) {
                // Connect failures and timeouts are IOExceptions and give false.
                false
            }
    }

    companion object {
        const val PROBE_INTERVAL_MS = 5_000L
        const val STALL_MS = 30_000L
        const val FAILURES_BEFORE_RESTART = 3
        const val RESTART_COOLDOWN_MS = 60_000L
    }
}
