/*
 * Edits a JSON config in place so that port-53 TCP/UDP traffic from every TUN inbound is routed to
 * a DNS outbound. Nothing changes unless some inbound has protocol "tun". Otherwise it gathers all
 * tags in use, gives untagged TUN inbounds and the DNS outbound unique generated tags, ensures a
 * DNS server list, and puts the routing rule first.
 */
package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

/**
 * TUN 公共处理：
 * - 有 TUN inbound 时补 DNS server、DNS outbound、inboundTag 专属 DNS 分流规则。
 */
object TunDnsPatcher {
    fun patchConfig(obj: JSONObject) {
        val inbounds = obj.optJSONArray("inbounds") ?: return
        val inboundList = (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
        val tunInbounds = inboundList.filter { it.optString("protocol") == "tun" }
        if (tunInbounds.isEmpty()) return

        // Routing tags are included so a generated tag cannot collide with one a rule already
        // references; blank strings from untagged entries are harmless since generated tags are
        // never blank.
        val used = linkedSetOf<String>()
        listOf("inbounds", "outbounds").forEach { key ->
            val arr = obj.optJSONArray(key) ?: return@forEach
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                used.add(o.optString("tag"))
            }
        }
        obj.optJSONObject("dns")?.let { dns ->
            used.add(dns.optString("tag"))
            val servers = dns.optJSONArray("servers") ?: return@let
            for (i in 0 until servers.length()) {
                val o = servers.optJSONObject(i) ?: continue
                used.add(o.optString("tag"))
            }
        }
        obj.optJSONObject("routing")?.let { routing ->
            val rules = routing.optJSONArray("rules") ?: return@let
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                used.add(rule.optString("outboundTag"))
                val inTags = rule.optJSONArray("inboundTag")
                if (inTags != null) {
                    for (j in 0 until inTags.length()) used.add(inTags.optString(j))
                }
            }
        }

        // Blank tags are written into the inbound; two inbounds sharing a tag give one inboundTag
        // entry.
        val tags = tunInbounds.map { ib ->
            (ib.optString("tag").ifBlank {
                uniqueTag(used, "incy-tun-in").also { ib.put("tag", it) }
            })
        }.distinct()

        val dns = obj.optJSONObject("dns") ?: JSONObject().also { obj.put("dns", it) }
        val servers = dns.optJSONArray("servers") ?: org.json.JSONArray()
        // The default server is added only when the list is missing or empty.
        if (servers.length() == 0) {
            dns.put("servers", org.json.JSONArray().put("https://1.1.1.1/dns-query"))
        }

        val outbounds = obj.optJSONArray("outbounds") ?: org.json.JSONArray().also { obj.put("outbounds", it) }
        // The first dns-protocol outbound is reused; otherwise a new one is appended.
        val dnsOut = (0 until outbounds.length())
            .mapNotNull { outbounds.optJSONObject(it) }
            .firstOrNull { it.optString("protocol") == "dns" }
            ?: JSONObject().put("protocol", "dns").also { outbounds.put(it) }
        val outTag = dnsOut.optString("tag").ifBlank {
            uniqueTag(used, "incy-tun-dns-out").also { dnsOut.put("tag", it) }
        }

        val rule = JSONObject()
            .put("type", "field")
            .put("inboundTag", org.json.JSONArray(tags))
            .put("network", "tcp,udp")
            .put("port", "53")
            .put("outboundTag", outTag)
        val routing = obj.optJSONObject("routing") ?: JSONObject().also { obj.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: org.json.JSONArray()
        // An existing rule with identical JSON text is dropped, so repeated patching does not
        // stack copies.
        val newRules = org.json.JSONArray().put(rule)
        for (i in 0 until rules.length()) {
            val existing = rules.get(i)
            if (existing.toString() == rule.toString()) continue
            newRules.put(existing)
        }
        routing.put("rules", newRules)
    }

    /**
     * Tries base, then base-1, base-2 and so on; with "incy-tun-in" taken, returns and records
     * "incy-tun-in-1".
     */
    private fun uniqueTag(set: MutableSet<String>, base: String): String {
        var tag = base
        var i = 1
        while (!set.add(tag)) {
            tag = "$base-${i++}"
        }
        return tag
    }
}
