/*
 * Validates and rewrites HTTPS endpoint strings. resolveEndpoint takes the override, or builds a
 * URL by swapping a recovered hostname into the trusted endpoint. It returns that URL only if it
 * parses as a credential-free HTTPS URL on a host other than the trusted one. replaceHost does the
 * swap by splicing a normalized host into the original text, and parseHttpsUrl is the acceptance
 * check shared by all of them.
 */
package llc.itdev.incy.util

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URLDecoder

object UrlHelper {
    private val schemePattern = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
    private val hostPattern = Regex("^(.*@)?(\\[[^]]+]|[^:]+)(:[0-9]+)?$")

    fun resolveEndpoint(
        trustedEndpoint: String,
        bootstrapEndpoint: String,
        endpointOverride: String?,
        recoveredAddress: String?
    ): String? {
        val authority = parseHttpsUrl(trustedEndpoint) ?: return null
        parseHttpsUrl(bootstrapEndpoint) ?: return null
        val endpoint = if (endpointOverride != null) {
            endpointOverride.trim()
        } else {
            val address = recoveredAddress?.trim() ?: return null
            // The recovered address must be a dot-separated name of at most 253 characters. Each
            // label must be 1–63 letters or digits, with hyphens only inside the label. Bracketed
            // IPv6 literals and empty labels fail.
            if (address.length > 253 || !address.split('.').all {
                    it.length in 1..63 && it.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"))
                }) return null
            replaceHost(trustedEndpoint, address) ?: return null
        }
        val candidate = parseHttpsUrl(endpoint) ?: return null
        return endpoint.takeIf { candidate.host != authority.host }
    }

    fun decodeUrl(url: String): String {
        // A string that already has a scheme is returned unchanged. Each "+" is escaped first, so
        // URLDecoder keeps it as a plus instead of turning it into a space.
        if (url.contains(schemePattern)) return url
        return try {
            URLDecoder.decode(url.replace("+", "%2B"), "UTF-8")
        } catch (_: IllegalArgumentException) {
            url
        }
    }

    fun replaceHost(endpoint: String, address: String): String? {
        endpoint.toHttpUrlOrNull() ?: return null
        val normalizedAddress = address.trim().takeIf(String::isNotEmpty) ?: return null
        val verified = try {
            HttpUrl.Builder().scheme("https").host(normalizedAddress).build().host
        } catch (_: IllegalArgumentException) {
            return null
        }
        // HttpUrl reports IPv6 hosts without brackets, so they are wrapped again before splicing.
        val hostText = if (verified.contains(':')) "[$verified]" else verified
        val authorityStart = endpoint.indexOf("://").takeIf { it >= 0 } ?: return null
        val authorityEnd = endpoint.indexOfAny(charArrayOf('/', '?', '#'), authorityStart + 3)
            .let { if (it >= 0) it else endpoint.length }
        val authority = endpoint.substring(authorityStart + 3, authorityEnd)
        val host = (hostPattern.matchEntire(authority) ?: return null).groups[2]!!.range
        return endpoint.replaceRange(authorityStart + 3 + host.first, authorityStart + 3 + host.last + 1, hostText)
    }

    private fun parseHttpsUrl(endpoint: String): HttpUrl? {
        if (!endpoint.startsWith("https://", ignoreCase = true)) return null
        if (endpoint.any { it.code <= 32 || it == '\\' || it == '\u007f' }) return null
        val url = endpoint.toHttpUrlOrNull() ?: return null
        val authority = endpoint.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
        return url.takeIf { it.isHttps && url.username.isEmpty() && url.password.isEmpty() && '@' !in authority }
    }
}
