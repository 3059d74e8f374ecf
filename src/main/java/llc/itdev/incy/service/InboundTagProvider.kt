package llc.itdev.incy.service

import org.json.JSONObject

/** Gives tags that no inbound, outbound, DNS server or routing rule of a config uses yet. */
object InboundTagProvider {
    /** Returns [base], or base-1, base-2 … for the first one not in use. */
    fun generateTag(config: JSONObject, base: String): String {
        val used = mutableSetOf<String>()
        listOf("inbounds", "outbounds").forEach { key ->
            val arr = config.optJSONArray(key) ?: return@forEach
            // Entries without a tag add "" to the set.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { used.add(it.optString("tag")) }
        }
        config.optJSONObject("dns")?.optJSONArray("servers")?.let { servers ->
            for (i in 0 until servers.length()) servers.optJSONObject(i)?.let { used.add(it.optString("tag")) }
        }
        config.optJSONObject("routing")?.optJSONArray("rules")?.let { rules ->
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                used.add(rule.optString("outboundTag"))
                rule.optJSONArray("inboundTag")?.let { tags -> for (j in 0 until tags.length()) used.add(tags.optString(j)) }
            }
        }
        var tag = base
        var i = 1
        // With "tun-in" and "tun-in-1" used, "tun-in-2" is returned.
        while (tag in used) tag = "$base-${i++}"
        return tag
    }
}
