package llc.itdev.incy.util

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object SocksProbe {
    class SocksCredentials(val username: String, val password: String)
    /**
     * Only the first inbound with a matching port and a socks or mixed protocol is inspected.
     * Anything other than password auth with a non-empty user and pass in the first account gives
     * null.
     */
    fun findSocksAuth(configJson: String, port: Int): SocksCredentials? {
        val cfg = JSONObject(configJson)
        val inbounds = cfg.optJSONArray("inbounds") ?: return null
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            if (inbound.optInt("port") != port ||
                inbound.optString("protocol") !in setOf("socks", "mixed")
            ) continue
            val settings = inbound.optJSONObject("settings") ?: return null
            if (settings.optString("auth") != "password") return null
            val account = settings.optJSONArray("accounts")
                ?.optJSONObject(0) ?: return null
            val username = account.optString("user")
            val password = account.optString("pass")
            return if (username.isNotEmpty() && password.isNotEmpty()) {
                SocksCredentials(username, password)
            } else {
                null
            }
        }
        return null
    }
    fun checkSocks(
        port: Int, timeoutMs: Int,
        creds: SocksCredentials? = null
    ): Boolean {
        require(timeoutMs > 0)
        val deadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        return try {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress("127.0.0.1", port),
                    toSocketTimeout(deadline)
                )
                val username = creds?.username?.toByteArray(Charsets.UTF_8)
                val password = creds?.password?.toByteArray(Charsets.UTF_8)
                if (username != null) {
                    // RFC 1929 sends each length in one byte, so lengths outside 1..255 end the
                    // probe before anything is written.
                    if (username.size !in 1..255 ||
                        password!!.size !in 1..255
                    ) return@use false
                }
                // The greeting is version 5 with one method: 0 for no authentication, 2 for
                // username/password.
                val method: Byte = if (creds == null) 0 else 2
                val output = socket.getOutputStream()
                output.write(byteArrayOf(5, 1, method))
                val input = socket.getInputStream()
                // Every read gets a fresh timeout from the shared deadline, so the connect and all
                // reads share one timeoutMs budget.
                socket.soTimeout = toSocketTimeout(deadline)
                val negotiated = input.read().toByte()
                socket.soTimeout = toSocketTimeout(deadline)
                // The server must echo version 5 and the offered method. An end-of-stream read
                // returns -1, which becomes byte -1 and fails the check.
                if (negotiated != 5.toByte() || input.read().toByte() != method) {
                    false
                } else if (creds == null) {
                    true
                } else {
                    // The sub-negotiation is version 1, then the username length and bytes, then
                    // the password length and bytes. Success is a reply of version 1 with status
                    // 0.
                    val handshake = byteArrayOf(1, username!!.size.toByte()) +
                        username +
                        byteArrayOf(password!!.size.toByte()) + password
                    output.write(handshake)
                    socket.soTimeout = toSocketTimeout(deadline)
                    val version = input.read().toByte()
                    socket.soTimeout = toSocketTimeout(deadline)
                    version == 1.toByte() && input.read().toByte() == 0.toByte()
                }
            }
        } catch (_: IOException) {
            false
        }
    }
    private fun toSocketTimeout(deadline: Long): Int {
        val remaining = deadline - System.nanoTime()
        // SocketTimeoutException is an IOException, so checkSocks turns this into false.
        if (remaining <= 0) throw SocketTimeoutException("SOCKS readiness deadline exceeded")
        return TimeUnit.NANOSECONDS.toMillis(remaining)
            .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    }
}
