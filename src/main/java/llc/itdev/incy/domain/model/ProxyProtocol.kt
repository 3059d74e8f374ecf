/*
 * Supported proxy and VPN protocols, each with a readable label. Parsing by constant name falls
 * back to VLESS, so an unknown stored value still loads instead of failing.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** Stored by [name]. */
@Serializable
enum class ProxyProtocol(val displayName: String) {
    VLESS("VLESS"),
    VMESS("VMess"),
    TROJAN("Trojan"),
    SHADOWSOCKS("Shadowsocks"),
    HYSTERIA2("Hysteria2"),
    SOCKS("SOCKS"),
    HTTP("HTTP"),
    WIREGUARD("WireGuard"),
    AMNEZIAWG("AmneziaWG"),
    SSTP("SSTP"),
    OPENCONNECT("OpenConnect");

    companion object {
        /** Case-insensitive by name; anything unknown reads as [VLESS]. */
        fun fromString(value: String): ProxyProtocol =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) } ?: VLESS
    }
}
