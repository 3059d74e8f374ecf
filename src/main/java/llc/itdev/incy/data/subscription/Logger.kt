package llc.itdev.incy.data.subscription

import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig

/** Reads AmneziaWG configs for [ConfigParser]. */
internal object Logger {
    /**
     * An AmneziaWG `.conf` text as a server: endpoint and keys as for WireGuard, the whole text kept
     * in [VLESSConfig.amneziaConfText] for the engine. [name] (e.g. a link fragment) wins over a
     * "# Name =" comment. Null when the text lacks a private key, peer key or endpoint.
     */
    fun parseAmneziaWg(text: String, name: String?, subscriptionId: String?): VLESSConfig? {
        // Takes the WireGuard parse, so the same missing-field rules return null. A new
        // ConfigParser is made on each call.
        val config = ConfigParser().parseWireGuard(text, subscriptionId) ?: return null
        // Only name, protocol and amneziaConfText change; every other field comes from the
        // WireGuard parse.
        return config.copy(
            name = name?.takeIf { it.isNotBlank() } ?: config.name,
            protocol = ProxyProtocol.AMNEZIAWG,
            amneziaConfText = text.trim(),
        )
    }
}
