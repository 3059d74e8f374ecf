package llc.itdev.incy.util

import java.net.IDN
import java.net.URL

/**
 * IDN helpers. Non-ASCII hosts are converted to their ASCII (punycode) form;
 * already-ASCII hosts pass through untouched.
 */
internal object DomainNames {

    /** Rewrites a URL whose host is non-ASCII to its punycode form; otherwise returns it unchanged. */
    fun toAsciiUrl(url: String): String = try {
        val host = URL(url).host
        val ascii = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)
        // If replaceHost returns null the original URL is kept.
        if (host == ascii) url else UrlHelper.replaceHost(url, ascii) ?: url
    } catch (_: Exception) {
        url
    }

    /** The punycode form of [host], or [host] unchanged if already ASCII or invalid. */
    fun toAsciiHost(host: String): String {
        // Pure-ASCII hosts skip IDN conversion, so ASCII input is never altered or rejected.
        if (host.all { it.code < 0x80 }) return host
        return try {
            // ALLOW_UNASSIGNED accepts code points unassigned in the IDN tables instead of
            // throwing.
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)
        } catch (_: Exception) {
            host
        }
    }
}
