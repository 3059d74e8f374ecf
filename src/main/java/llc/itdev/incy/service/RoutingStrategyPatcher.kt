package llc.itdev.incy.service

import org.json.JSONObject

/**
 * Switches `routing.domainStrategy` from `IPIfNonMatch` to `IPOnDemand` when the
 * config has no routing script, has DNS servers without FakeDNS, and, from the
 * first rule with an `ip` list onwards, contains a rule made only of `type`,
 * `network`, `balancerTag` and `ruleTag` that sends both `tcp` and `udp` to a
 * known balancer.
 */
internal object RoutingStrategyPatcher {

    fun applyIpOnDemand(obj: JSONObject) {
        val routing = obj.optJSONObject("routing") ?: return
        if (routing.optString("domainStrategy") != "IPIfNonMatch") return
        if (routing.optString("script").isNotEmpty()) return

        val servers = obj.optJSONObject("dns")?.optJSONArray("servers") ?: return
        if (servers.length() == 0) return
        // A top-level fakedns section alone is enough to skip the switch.
        if (obj.has("fakedns")) return
        val usesFakeDns = servers.let { list ->
            (0 until list.length()).any { i ->
                list.optString(i).equals("fakedns", ignoreCase = true) ||
                    list.optJSONObject(i)
                        ?.optString("address")
                        ?.equals("fakedns", ignoreCase = true) == true
            }
        }
        if (usesFakeDns) return

        val rules = routing.optJSONArray("rules") ?: return
        val balancers = routing.optJSONArray("balancers") ?: return
        val balancerTags = HashSet<String>()
        for (i in 0 until balancers.length()) {
            // Balancers without a tag add an empty string, which the blank check below never
            // accepts.
            balancers.optJSONObject(i)?.optString("tag")?.let { balancerTags.add(it) }
        }
        val expectedPresenceKeys = setOf("type", "network", "balancerTag", "ruleTag")
        // Rules before the first one with an `ip` list are not considered.
        var tunOpen = false
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            val hasIpField = (rule.optJSONArray("ip")?.length() ?: 0) > 0
            if (hasIpField) tunOpen = true
            if (!tunOpen) continue
            // Any extra key, such as domain, ip, port or outboundTag, makes the rule more than a
            // plain catch-all and excludes it.
            val isExpectedShape = rule.keys().asSequence().all { it in expectedPresenceKeys }
            if (!isExpectedShape) continue
            val tag = rule.optString("balancerTag")
            if (tag.isBlank() || tag !in balancerTags) continue
            // "tcp, udp" and "udp,tcp" both yield the set {tcp, udp}; "tcp" alone or "tcp,udp,x"
            // does not match.
            val networks = rule.optString("network").split(',').map { it.trim() }.toSet()
            // Only the first matching rule matters; the method returns after switching once.
            if (networks == setOf("tcp", "udp")) {
                routing.put("domainStrategy", "IPOnDemand")
                return
            }
        }
    }
}
