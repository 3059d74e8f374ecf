/*
 * Edits a TUN configuration JSON in place. applyTunSettings derives a mapped DNS address from the
 * first IPv4 gateway, then sets the DNS mapping and either adds or removes routes, DNS servers and
 * leak blocking, depending on autoRoute. enableInboundStats turns on inbound traffic counters only
 * when a TUN inbound exists, then passes the config to the routing and outbound patchers.
 */
package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

internal object TunConfigurator {
    fun applyTunSettings(
        config: JSONObject,
        autoRoute: Boolean,
        dnsOnTun: Boolean,
        ipv6Routes: Boolean,
        dnsIsGateway: Boolean,
        keepExistingDns: Boolean = false,
    ) {
        val gateways = config.optJSONArray("gateway") ?: JSONArray().put("198.18.0.1/30")
        val gateway = (0 until gateways.length())
            .asSequence()
            .map { gateways.optString(it).substringBefore('/') }
            .firstOrNull { it.contains('.') && !it.contains(':') } ?: "198.18.0.1"
        // Non-numeric parts throw NumberFormatException before the range check.
        val octets = gateway.split('.').map { it.toLong() }
        require(octets.size == 4 && octets.all { it in 0..255 }) { "Invalid TUN IPv4 gateway" }
        val gatewayValue = octets.fold(0L) { value, octet -> value shl 8 or octet }
        val mappedValue = if (dnsIsGateway) gatewayValue else gatewayValue + 1
        require(mappedValue <= 0xFFFF_FFFFL) { "No mapped DNS address after TUN gateway" }
        val dns = (3 downTo 0).joinToString(".") {
            ((mappedValue shr (it * 8)) and 0xFF).toString()
        }
        config.put("mapDns", JSONObject()
            .put("address", dns).put("port", 53)
            .put("network", if (autoRoute) "198.19.0.0" else "240.0.0.0")
            .put("netmask", if (autoRoute) "255.255.0.0" else "240.0.0.0")
            .put("cacheSize", 10_000))
        config.remove("autoSystemDnsToGateway")
        if (autoRoute) {
            // /1 default routes.
            val routes = listOf("0.0.0.0/1", "128.0.0.0/1") +
                if (ipv6Routes) listOf("::/1", "8000::/1") else emptyList()
            config.put("autoSystemRoutingTable", JSONArray(routes))
            // With keepExistingDns, an existing dns entry is kept. Otherwise it becomes the mapped
            // address, or an empty list when DNS does not go over the TUN.
            if (!keepExistingDns || !config.has("dns")) {
                config.put("dns", JSONArray(if (dnsOnTun) listOf(dns) else emptyList<String>()))
            }
            config.put(
                "autoSystemWfpBlockLeak",
                JSONArray(buildList {
                    if (dnsOnTun) add("dns")
                    add("misconfigtun")
                })
            )
        } else {
            config.remove("autoSystemRoutingTable")
            config.remove("autoSystemWfpBlockLeak")
        }
    }

    fun enableInboundStats(config: JSONObject, routeOnDemand: Boolean = false) {
        val inbounds = config.optJSONArray("inbounds") ?: return
        val hasTun = (0 until inbounds.length()).any {
            inbounds.optJSONObject(it)?.optString("protocol") == "tun"
        }
        if (!hasTun) return
        // Reuses policy.system if present, otherwise creates it, and creates policy too if that is
        // missing.
        val system = config.optJSONObject("policy")?.optJSONObject("system")
            ?: JSONObject().also {
                config.optJSONObject("policy")?.put("system", it)
                    ?: config.put("policy", JSONObject().put("system", it))
            }
        system.put("statsInboundUplink", true).put("statsInboundDownlink", true)
        config.optJSONObject("stats") ?: config.put("stats", JSONObject())
        if (routeOnDemand) RoutingStrategyPatcher.applyIpOnDemand(config)
        FreedomOutboundPatcher.applyForceIp(config)
    }
}
