/*
 * Classifies pasted import text into a content kind and a short badge. detect normalizes the text,
 * checks for routing-profile links, then checks for multi-line input, then tests the single-server
 * prefixes in a fixed order. labelFor reruns detect and refines VLESS_CONFIG by prefix, because
 * several formats share that kind. from is an alias of detect.
 */
package llc.itdev.incy.latency

/** What a pasted or opened text holds, as the import screen sees it. */
enum class ContentKind {
    SUBSCRIPTION,
    MULTIPLE_CONFIGS,
    ROUTING_PROFILE,
    VLESS_CONFIG,
    VMESS_CONFIG,
    TROJAN_CONFIG,
    SHADOWSOCKS_CONFIG,
    UNKNOWN;

    companion object {
        // Single-server forms other than the four named kinds; they import like a VLESS link.
        private val OTHER_SERVER_SCHEMES = listOf(
            "hysteria2://", "hy2://", "socks://", "socks5://", "wireguard://", "wg://",
            "amneziawg://", "awg://", "vpn://",
        )

        /** Trims the text and drops a BOM, zero-width characters and surrounding quotes. */
        fun normalize(text: String): String =
            text.replace("\uFEFF", "").replace("\u200B", "").trim().removeSurrounding("\"").trim()

        fun from(text: String): ContentKind = detect(text)

        fun detect(text: String): ContentKind {
            val value = normalize(text)
            if (value.isEmpty()) return UNKNOWN
            val lower = value.lowercase()
            // Routing links take precedence over everything else, even when the text spans several
            // lines.
            if ("://routing/" in lower || "://autorouting/" in lower) return ROUTING_PROFILE
            val lines = value.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val isWireGuard = "[interface]" in lower && "privatekey" in lower
            val isJson = value.startsWith("{") || value.startsWith("[")
            if (lines.size > 1 && !isWireGuard && !isJson) return MULTIPLE_CONFIGS
            return when {
                lower.startsWith("vless://") -> VLESS_CONFIG
                lower.startsWith("vmess://") -> VMESS_CONFIG
                lower.startsWith("trojan://") -> TROJAN_CONFIG
                lower.startsWith("ss://") -> SHADOWSOCKS_CONFIG
                OTHER_SERVER_SCHEMES.any { lower.startsWith(it) } -> VLESS_CONFIG
                isWireGuard -> VLESS_CONFIG
                // JSON counts as a server only when it contains an outbounds key; any other JSON
                // ends up as UNKNOWN.
                isJson && "\"outbounds\"" in value -> VLESS_CONFIG
                lower.startsWith("http://") || lower.startsWith("https://") ->
                    // user:pass@host is an HTTP proxy server, not a subscription URL
                    if ("@" in value.substringAfter("://").substringBefore("/")) VLESS_CONFIG else SUBSCRIPTION
                else -> UNKNOWN
            }
        }

        /** A short badge for the recognised format (the protocol for single servers), or null. */
        fun labelFor(text: String): String? {
            val value = normalize(text)
            return when (detect(value)) {
                SUBSCRIPTION -> "URL"
                // The badge is the count of non-blank lines, so three links give "3".
                MULTIPLE_CONFIGS -> value.lines().count { it.isNotBlank() }.toString()
                ROUTING_PROFILE -> "Routing"
                VLESS_CONFIG -> {
                    val lower = value.lowercase()
                    when {
                        lower.startsWith("vless://") -> "VLESS"
                        lower.startsWith("hysteria2://") || lower.startsWith("hy2://") -> "Hysteria2"
                        lower.startsWith("socks") -> "SOCKS"
                        // http and https links reach this branch only when they carry credentials.
                        lower.startsWith("http") -> "HTTP"
                        lower.startsWith("amneziawg://") || lower.startsWith("awg://") || lower.startsWith("vpn://") -> "AmneziaWG"
                        lower.startsWith("{") || (lower.startsWith("[") && !lower.startsWith("[interface]")) -> "Xray JSON"
                        else -> "WireGuard"
                    }
                }
                VMESS_CONFIG -> "VMess"
                TROJAN_CONFIG -> "Trojan"
                SHADOWSOCKS_CONFIG -> "Shadowsocks"
                UNKNOWN -> null
            }
        }
    }
}
