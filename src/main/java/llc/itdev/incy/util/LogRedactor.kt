/*
 * Redaction runs in a fixed order: truncate, rewrite URLs, mask UUIDs, sanitize, then flatten line
 * breaks so a value stays on one log line.
 */
package llc.itdev.incy.util

import java.net.URI

/** Shortens URLs and masks UUID identifiers in log text. */
object LogRedactor {
    private val urlPattern = Regex("""https?://[^\s"<>]+""")
    private val uuidPattern = Regex("""(?i)\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b""")

    fun redactUrls(value: String): String {
        // A URL that URI cannot parse becomes [URL], and a null host becomes "redacted".
        return value.take(2_048)
            .replace(urlPattern) { match ->
                runCatching { URI(match.value) }
                    .map { "${it.scheme}://${it.host ?: "redacted"}/…" }
                    .getOrDefault("[URL]")
            }.replace(uuidPattern, "[id]")
            .let(TextSanitizer::sanitize)
            .replace('\n', ' ')
            .replace('\r', ' ')
    }
}
