package llc.itdev.incy.domain.model

/**
 * Metadata parsed from an HTTP subscription response's headers.
 *
 *  - [updateInterval] is in milliseconds (the header value is hours, multiplied
 *    by 3,600,000); null means the header is absent or invalid.
 *  - [verifiedReplacementUrl] is always null when parsed from headers.
 */
data class SubscriptionMetadata(
    /** Always null when parsed from headers. */
    val verifiedReplacementUrl: String? = null,
    /** `routing-geo-update-interval` — geo-DB refresh interval in hours (0..8760). */
    val routingGeoUpdateIntervalHours: Long? = null,
    /** `profile-title` first line, else `subscription-name`, else the Content-Disposition filename. */
    val profileName: String? = null,
    /** `profile-title` remaining lines, else `profile-description`. */
    val profileDescription: String? = null,
    /** `profile-update-interval` in milliseconds. null if header absent or invalid. */
    val updateInterval: Long? = null,
    /** `support-url`. */
    val supportURL: String? = null,
    /** `support-email`. */
    val supportEmail: String? = null,
    /** `profile-web-page-url` or `homepage`. */
    val webPageURL: String? = null,
    /** `announce-url`. */
    val announceURL: String? = null,
    /** `announce` text (gzip:base64: or base64:-decoded). */
    val announce: String? = null,
    /** `tunnel-dns`. */
    val tunnelDns: String? = null,
    /** `tunnel-mtu` (checked by [TunnelMtuValidator]). */
    val tunnelMtu: Int? = null,
    /** Parsed `subscription-userinfo` (upload/download/total/expire). */
    val userInfo: SubscriptionUserInfo? = null,
    /** True if the response had a `subscription-userinfo` header AT ALL — even malformed. */
    val hasUserInfoHeader: Boolean = false,
    /** `sort-order` hint: `none` / `ping` / `name`. */
    val sortOrder: String? = null,

    // ── Fragmentation ──
    /** `fragmentation-enable` (1=true, 0=false). */
    val fragmentationEnable: Boolean? = null,
    /** `fragmentation-length` */
    val fragmentationLength: String? = null,
    /** `fragmentation-interval` */
    val fragmentationInterval: String? = null,
    /** `fragmentation-packets` */
    val fragmentationPackets: String? = null,

    // ── Noises ──
    /** `noises-enable` (1=true, 0=false). */
    val noisesEnable: Boolean? = null,
    /** `noises-type` */
    val noisesType: String? = null,
    /** `noises-packet` */
    val noisesPacket: String? = null,
    /** `noises-delay` */
    val noisesDelay: String? = null,

    // ── Server Address Resolve ──
    /** `server-address-resolve-enable` (1=true, 0=false). */
    val serverAddressResolveEnable: Boolean? = null,
    /** `server-address-resolve-dns-domain` */
    val serverAddressResolveDnsDomain: String? = null,
    /** `server-address-resolve-dns-ip` */
    val serverAddressResolveDnsIp: String? = null,

    // ── Premium / Banner (subscription-driven UI hints) ──
    /** `premium-url` — link to premium upgrade page. null if absent/empty. */
    val premiumUrl: String? = null,
    /** `banner-text` — promotional banner text (gzip:base64:/base64: decoded). */
    val bannerText: String? = null,
    /** `banner-button-text` — promotional banner button label. */
    val bannerButtonText: String? = null,
    /** `banner-button-url`, or `banner-url` as a fallback — promotional banner button target URL. */
    val bannerButtonUrl: String? = null,
    /** `banner-bg-color` — promotional banner background color. */
    val bannerBgColor: String? = null,
    /** `banner-button-color` — promotional banner button color. */
    val bannerButtonColor: String? = null,

    // ── Expiry / Support Banner (subscription-driven UI hints) ──
    /** `expiry-banner-text` — support/notice banner text. */
    val expiryBannerText: String? = null,
    /** `expiry-banner-button-text` — support banner button label. */
    val expiryBannerButtonText: String? = null,
    /** `expiry-banner-button-url`, or `expiry-banner-url` as a fallback — support banner button target URL. */
    val expiryBannerButtonUrl: String? = null,
    /** `expiry-banner-bg-color` — support banner background color. */
    val expiryBannerBgColor: String? = null,
    /** `expiry-banner-button-color` — support banner button color. */
    val expiryBannerButtonColor: String? = null,
    /** `expiry-banner-text-color` — support banner text color. */
    val expiryBannerTextColor: String? = null,
    /** `expiry-banner-button-text-color` — support banner button text color. */
    val expiryBannerButtonTextColor: String? = null,

    // ── Security hints ──
    /** `hide-url` — `1`, `true` or `yes` means true. */
    val hideUrl: Boolean? = null,
    /** `hide-check` — `1`, `true` or `yes` means true. */
    val hideCheck: Boolean? = null,
) {
    companion object {
        /**
         * Builds metadata from raw response headers. Missing keys give null fields rather than
         * errors. Boolean `*-enable` headers are true only for exactly "1", so any other present
         * value is false, not null.
         */
        fun parse(headers: Map<String, String>): SubscriptionMetadata {
            // Lowercase all keys for case-insensitive lookup.
            val h = headers.entries.associate { it.key.lowercase() to it.value }

            // Profile title: "Name\nDescription" pair. A `base64:` prefix is decoded
            // before splitting.
            val (titleName, titleDesc) = h["profile-title"]?.let { splitProfileTitle(it) }
                ?: (null to null)

            // ── Boolean helper ──
            fun boolValue(key: String): Boolean? = h[key]?.let { it == "1" }

            // Fallback order is: the first `profile-title` line, then a decoded
            // `subscription-name`, then the Content-Disposition filename.
            val subscriptionName = titleName
                ?: h["subscription-name"]?.let { decodePayload(it) }
                // Content-Disposition filename as a final fallback.
                ?: h["content-disposition"]?.let { cd ->
                    val regex = Regex("filename\\*?=(?:UTF-8'')?[\"']?([^\"';]+)[\"']?", RegexOption.IGNORE_CASE)
                    // Captures the filename from `filename=` or `filename*=UTF-8''`, with or
                    // without quotes. Each suffix is removed at most once and in this order, so
                    // "a.yml.txt" becomes "a.yml".
                    regex.find(cd)?.groupValues?.getOrNull(1)
                        ?.removeSuffix(".txt")?.removeSuffix(".yaml")?.removeSuffix(".yml")
                }

            // Hours in `profile-update-interval` must be 1 or more, and no more than
            // Long.MAX_VALUE / 3,600,000, so the multiplication cannot overflow. For example, 12
            // becomes 43,200,000 ms. Zero, negative, non-numeric and oversized values give null.
            return SubscriptionMetadata(
                profileName = subscriptionName,
                profileDescription = titleDesc ?: h["profile-description"]?.let { decodePayload(it) },
                updateInterval = h["profile-update-interval"]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.takeIf { it in 1L..(Long.MAX_VALUE / 3600000L) }
                    ?.let { it * 3600000L },
                routingGeoUpdateIntervalHours = h["routing-geo-update-interval"]
                    ?.trim()
                    ?.toLongOrNull()
                    ?.takeIf { it in 0L..8760L },
                supportURL = h["support-url"],
                supportEmail = h["support-email"],
                webPageURL = h["profile-web-page-url"] ?: h["homepage"],
                announceURL = h["announce-url"],
                // The `announce` value may be encoded (gzip:base64:, base64:, etc.).
                announce = h["announce"]?.let { decodePayload(it).trim().ifEmpty { null } },
                tunnelDns = h["tunnel-dns"]?.trim()?.ifEmpty { null },
                tunnelMtu = h["tunnel-mtu"]?.trim()?.toIntOrNull()?.let { TunnelMtuValidator.coerceInMtuRange(it) },
                userInfo = h["subscription-userinfo"]
                    ?.takeIf { it.trim() != "0" }
                    ?.let { SubscriptionUserInfo.parse(it) },
                hasUserInfoHeader = h.containsKey("subscription-userinfo"),
                sortOrder = h["sort-order"]?.trim()?.lowercase()
                    ?.takeIf { it == "none" || it == "ping" || it == "name" },
                // Fragmentation
                fragmentationEnable = boolValue("fragmentation-enable"),
                fragmentationLength = h["fragmentation-length"],
                fragmentationInterval = h["fragmentation-interval"],
                fragmentationPackets = h["fragmentation-packets"],
                // Noises
                noisesEnable = boolValue("noises-enable"),
                noisesType = h["noises-type"],
                noisesPacket = h["noises-packet"],
                noisesDelay = h["noises-delay"],
                // Server Address Resolve
                serverAddressResolveEnable = boolValue("server-address-resolve-enable"),
                serverAddressResolveDnsDomain = h["server-address-resolve-dns-domain"],
                serverAddressResolveDnsIp = h["server-address-resolve-dns-ip"],
                // Premium / Banner (text values are decoded; null on empty values)
                premiumUrl = h["premium-url"]?.trim()?.ifEmpty { null },
                bannerText = h["banner-text"]?.let { decodePayload(it).trim().ifEmpty { null } },
                bannerButtonText = h["banner-button-text"]?.let { decodePayload(it).trim().ifEmpty { null } },
                bannerButtonUrl = (h["banner-button-url"] ?: h["banner-url"])?.trim()?.ifEmpty { null },
                bannerBgColor = h["banner-bg-color"]?.trim()?.ifEmpty { null },
                bannerButtonColor = h["banner-button-color"]?.trim()?.ifEmpty { null },
                expiryBannerText = h["expiry-banner-text"]?.let { decodePayload(it).trim().ifEmpty { null } },
                expiryBannerButtonText = h["expiry-banner-button-text"]?.let { decodePayload(it).trim().ifEmpty { null } },
                expiryBannerButtonUrl = (h["expiry-banner-button-url"] ?: h["expiry-banner-url"])?.trim()?.ifEmpty { null },
                expiryBannerBgColor = h["expiry-banner-bg-color"]?.trim()?.ifEmpty { null },
                expiryBannerButtonColor = h["expiry-banner-button-color"]?.trim()?.ifEmpty { null },
                expiryBannerTextColor = h["expiry-banner-text-color"]?.trim()?.ifEmpty { null },
                expiryBannerButtonTextColor = h["expiry-banner-button-text-color"]?.trim()?.ifEmpty { null },
                // Security
                hideUrl = h["hide-url"]?.trim()?.lowercase()?.let { it == "1" || it == "true" || it == "yes" },
                hideCheck = h["hide-check"]?.trim()?.lowercase()?.let { it == "1" || it == "true" || it == "yes" },
            )
        }

        /**
         * Decode a subscription metadata value. Supported encodings: plain text
         * (leave-as-is), `gzip:` (gunzip), `base64:` (base64 decode), and
         * `gzip:base64:` / `base64:gzip:` (base64 decode, then gunzip).
         *
         * No recognized prefix → return [s]; its Latin-1 chars are recoded back to
         * UTF-8 if it contains any in 0x80–0xFF (HTTP headers are ISO-8859-1, so
         * non-ASCII survives only as Latin-1 chars).
         *
         * Recognized prefix but the decode/gunzip fails → return [s] unchanged.
         */
        private fun decodePayload(s: String): String {
            // Only the prefix check uses the lowercased copy. The payload is always cut from the
            // original [s], because base64 text is case-sensitive.
            val lower = s.lowercase()
            val isBase64: Boolean
            val isGzip: Boolean
            val payload: String
            when {
                // The two-part prefixes must be tested before plain "base64:" and "gzip:", which
                // would otherwise match first and leave the second prefix inside the payload.
                lower.startsWith("base64:gzip:") -> {
                    payload = s.substring("base64:gzip:".length)
                    isBase64 = true; isGzip = true
                }
                lower.startsWith("gzip:base64:") -> {
                    payload = s.substring("gzip:base64:".length)
                    isBase64 = true; isGzip = true
                }
                lower.startsWith("base64:") -> {
                    payload = s.substring("base64:".length); isBase64 = true; isGzip = false
                }
                lower.startsWith("gzip:") -> {
                    // gzip over the value's Latin-1 bytes, without base64
                    payload = s.substring("gzip:".length); isBase64 = false; isGzip = true
                }
                else -> return recodeLatin1ToUtf8(s)
            }
            return try {
                val bytes = if (isBase64) {
                    java.util.Base64.getDecoder().decode(payload)
                } else {
                    // ISO-8859-1 maps each char 0x00–0xFF to one byte, so this recovers the raw
                    // header bytes for gunzip.
                    payload.toByteArray(Charsets.ISO_8859_1)
                }
                val final = if (isGzip) gunzip(bytes) else bytes
                // The decoded text is trimmed here, but plain-text values returned through
                // recodeLatin1ToUtf8 are not.
                String(final, Charsets.UTF_8).trim()
            } catch (_: Exception) {
                // On any decode or gunzip failure the whole original value is returned, prefix
                // included.
                s
            }
        }

        /**
         * Decompresses the whole stream into memory. A truncated or non-gzip input throws, and
         * decodePayload catches it.
         */
        private fun gunzip(bytes: ByteArray): ByteArray {
            return java.util.zip.GZIPInputStream(java.io.ByteArrayInputStream(bytes)).use { it.readBytes() }
        }

        /**
         * If [s] contains non-ASCII Latin-1 chars (0x80–0xFF), treat them as UTF-8
         * bytes and reconstruct the proper Unicode string. HTTP headers carry raw
         * UTF-8 as Latin-1 chars; this round-trip recovers the UTF-8 text.
         */
        private fun recodeLatin1ToUtf8(s: String): String {
            // Pure-ASCII values are returned unchanged, since re-encoding cannot change them.
            if (s.none { it.toInt() in 0x80..0xFF }) return s
            return try {
                // Byte sequences that are not valid UTF-8 become replacement characters rather
                // than throwing.
                String(s.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            } catch (_: Exception) {
                s
            }
        }

        /**
         * Splits a title into a name from the first non-blank line and a description from the
         * remaining non-blank lines, joined by "\n".
         */
        private fun splitProfileTitle(raw: String): Pair<String?, String?> {
            // The value may be `base64:`-prefixed; only base64 is decoded here.
            val decoded = if (raw.lowercase().startsWith("base64:")) {
                try {
                    // This decode uses the platform default charset, while decodePayload always
                    // uses UTF-8.
                    String(java.util.Base64.getDecoder().decode(raw.substring("base64:".length)))
                } catch (_: Exception) {
                    // Invalid base64 keeps the raw value, prefix included, as the name and gives
                    // no description.
                    return raw to null
                }
            } else {
                raw
            }

            // Each line is trimmed and blank lines are dropped, so "A\n\n B " yields the name "A"
            // and the description "B".
            val lines = decoded.lines().map { it.trim() }.filter { it.isNotEmpty() }
            return when {
                // A blank title gives an empty-string name, not null, which stops the
                // `subscription-name` fallback.
                lines.isEmpty() -> decoded.trim() to null
                lines.size == 1 -> lines.first() to null
                else -> lines.first() to lines.drop(1).joinToString("\n")
            }
        }
    }
}
