/*
 * Checks a single DNS server address for a given DNSType and rewrites it into the stored form.
 * Bare input gets the type's scheme, and a DoH URL without a path gets /dns-query. Plain UDP
 * without a port shrinks to a bare host. isValidAddress only reports whether formatAddress threw.
 */
package llc.itdev.incy.domain.model

import java.net.URI

object DnsAddressFormatter {
    @JvmStatic
    fun formatAddress(type: DNSType, raw: String): String {
        val s = raw.trim()
        require(s.isNotEmpty() && s.none { it.isWhitespace() || it.isISOControl() }) {
            "DNS: enter one address without spaces or line breaks"
        }
        val scheme = when (type) {
            DNSType.DOH -> "https"
            DNSType.DOT -> "tls"
            DNSType.DOU -> "udp"
            DNSType.TCP -> "tcp"
        }
        val normalized = when {
            s.contains("://") -> s
            // A bare IPv6 literal with several unbracketed colons is wrapped so URI parses it as a
            // host, e.g. 2001:db8::1 becomes [2001:db8::1].
            s.count { it == ':' } > 1 && !s.startsWith("[") -> "[$s]" // raw IPv6 literal
            else -> s
        }
        val candidate = if (normalized.contains("://")) normalized else "$scheme://$normalized"
        val uri = try {
            URI(candidate)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid DNS address")
        }
        require(uri.scheme == scheme && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65535)) {
            "Invalid $scheme DNS address"
        }
        if (type == DNSType.DOH) {
            val path = uri.rawPath
            if (path.isNullOrEmpty() || path == "/") {
                val query = uri.rawQuery?.let { "?$it" } ?: ""
                return "$scheme://${uri.rawAuthority}/dns-query$query"
            }
            return candidate
        }
        require(uri.rawPath.isNullOrEmpty() && uri.rawQuery == null) { "DNS host must not contain a URL path" }
        if (type == DNSType.DOU && uri.port == -1) return uri.host.removeSurrounding("[", "]")
        return candidate
    }
    fun isValidAddress(type: DNSType, raw: String) = runCatching { formatAddress(type, raw) }.isSuccess
}
