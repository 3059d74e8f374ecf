/*
 * Hashes the lowercased host of a URI to lowercase hex SHA-256, or returns null if the address
 * doesn't parse or has no host. Parses ISO-8601 instants, returning null instead of throwing for
 * null or malformed input.
 */
package llc.itdev.incy.domain.model

import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeParseException

object HostHashUtils {
    @JvmStatic
    fun sha256OfHost(serverAddress: String): String? {
        val host = try {
            URI(serverAddress).host?.lowercase()
        } catch (e: Exception) { null } ?: return null

        val digest = MessageDigest.getInstance("SHA-256").digest(host.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun parseInstant(value: String?): Instant? = try {
        value?.let(Instant::parse)
    } catch (error: DateTimeParseException) {
        null
    }
}
