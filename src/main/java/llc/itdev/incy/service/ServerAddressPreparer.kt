package llc.itdev.incy.service

import llc.itdev.incy.util.DomainNames
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Pins the configured REALITY server to its resolved IPv4 while DNS still
 * works, leaving the original domain in place as the REALITY SNI.
 */
object ServerAddressPreparer {
    data class Prepared(
        val config: String,
        val serverIp: String?,
        val pinned: Boolean,
    )

    fun prepare(
        configContent: String,
        serverHost: String?,
        resolve: (String) -> List<InetAddress> = ::resolveHost,
    ): Prepared {
        if (serverHost.isNullOrBlank()) return Prepared(configContent, null, false)
        val asciiHost = DomainNames.toAsciiHost(serverHost.trim())

        val root = JSONObject(configContent)
        /**
         * With an IPv6 query strategy an IPv4 pin would contradict the config, so it is left
         * untouched.
         */
        if (root.optJSONObject("dns")?.optString("queryStrategy") == "UseIPv6") {
            return Prepared(configContent, null, false)
        }
        // A DNS hosts entry for the server host takes precedence over pinning.
        if (root.optJSONObject("dns")?.optJSONObject("hosts")?.has(asciiHost) == true) {
            return Prepared(configContent, null, false)
        }

        val targets = mutableListOf<JSONObject>()
        val outbounds = root.optJSONArray("outbounds")
        if (outbounds != null) {
            for (index in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(index) ?: continue
                val stream = outbound.optJSONObject("streamSettings") ?: continue
                if (outbound.optString("protocol") != "vless" ||
                    stream.optString("security") != "reality" ||
                    stream.optString("network", "tcp") !in listOf("tcp", "raw")
                ) continue
                // Without a serverName the domain would be the only SNI source, so rewriting the
                // address to an IP would lose it.
                if (stream.optJSONObject("realitySettings")?.optString("serverName").isNullOrBlank()) continue
                // Only outbounds dialled directly over IPv4 are pinned.
                val sockopt = stream.optJSONObject("sockopt")
                if (sockopt?.optString("domainStrategy")?.contains("IPv6") == true) continue
                if (!sockopt?.optString("dialerProxy").isNullOrEmpty()) continue
                if (!outbound.optJSONObject("proxySettings")?.optString("tag").isNullOrEmpty()) continue
                val vnext = outbound.optJSONObject("settings")?.optJSONArray("vnext") ?: continue
                for (server in 0 until vnext.length()) {
                    val item = vnext.optJSONObject(server) ?: continue
                    // Matching is case-insensitive because host names are, and a vnext may list
                    // several servers with only some matching.
                    if (item.optString("address").equals(asciiHost, ignoreCase = true)) {
                        targets += item
                    }
                }
            }
        }
        if (targets.isEmpty()) return Prepared(configContent, null, false)

        // If the server host currently resolves only to addresses mapped into
        // the TUN, starting Xray is useless — its outbound dial would get the
        // same mapped address back. Reconnecting after the cache expires is the
        // only repair.
        val resolved = resolve(asciiHost)
        /**
         * PublicAddressResolver.isMappedDnsAddress marks the TUN-mapped addresses here, so filtering
         * them out leaves only addresses Xray could really dial.
         */
        val usable = resolved.filterNot(PublicAddressResolver::isMappedDnsAddress)
        /**
         * An empty result is not an error here; it falls through and returns the config unpinned.
         */
        if (resolved.isNotEmpty() && usable.isEmpty()) {
            throw UnknownHostException("Server DNS returned only mapped TUN addresses; reconnect after the system DNS cache refreshes")
        }
        /**
         * Only IPv4 is pinned; a host with only IPv6 usable addresses leaves the config unchanged
         * with a null server IP.
         */
        val serverIp = usable.filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress
            ?: return Prepared(configContent, null, false)
        /**
         * A host that is already an IPv4 literal reports its IP but is not rewritten.
         */
        if (asciiHost == serverIp) return Prepared(configContent, serverIp, false)

        for (target in targets) {
            target.put("address", serverIp)
        }
        /**
         * The targets are live objects inside root, so serialising root carries the new addresses.
         */
        return Prepared(root.toString(), serverIp, true)
    }

    private fun resolveHost(host: String): List<InetAddress> =
        InetAddress.getAllByName(host).toList()
}
