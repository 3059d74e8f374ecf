/*
 * Rewrites a JSON config's "inbounds" in place so that a single TUN inbound comes first, built
 * from the config's own tun entry or from a fallback template and patched with the fallback's
 * settings. hasFakeDns separately reports whether fakedns appears at the top level or among the
 * DNS servers. mergeInbounds mutates obj directly and may also extend routing rules.
 */
package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges the app's TUN inbound settings into a config's "inbounds" list.
 */
object InboundConfigEditor {

    @JvmStatic
    fun hasFakeDns(obj: JSONObject): Boolean {
        // A non-empty "fakedns" object or array counts, and a missing key gives length 0 and falls
        // through.
        if ((obj.optJSONObject("fakedns")?.length() ?: 0) > 0) return true
        if ((obj.optJSONArray("fakedns")?.length() ?: 0) > 0) return true
        val dnsServers = obj.optJSONObject("dns")?.optJSONArray("servers") ?: return false
        // A server entry may be a plain string or an object whose "address" field is checked.
        return (0 until dnsServers.length())
            .any { dnsServers.optString(it) == "fakedns" || dnsServers.optJSONObject(it)?.optString("address") == "fakedns" }
    }

    @JvmStatic
    fun mergeInbounds(obj: JSONObject, fallback: JSONObject?, port: Int) {
        val array = obj.optJSONArray("inbounds") ?: JSONArray()
        val inbounds = (0 until array.length()).map { array.getJSONObject(it) }
        val tun = inbounds.firstOrNull { it.optString("protocol") == "tun" }
        val local = inbounds.filter { it.optString("protocol") in setOf("socks", "mixed") }
        // Preference order is a socks/mixed inbound on the given port, then any socks/mixed
        // inbound, then the first http inbound.
        val originalLocal = local.firstOrNull { it.optInt("port") == port }
            ?: local.firstOrNull() ?: inbounds.firstOrNull { it.optString("protocol") == "http" }
        val others = inbounds.filter { it.optString("protocol") != "tun" }

        if (fallback == null) {
            // With no fallback, every tun inbound is dropped and the rest keep their order.
            obj.put("inbounds", JSONArray(others))
            return
        }

        // Copying through toString builds a new object, so the edits below leave tun and fallback
        // untouched.
        val merged = JSONObject((tun ?: fallback).toString())
        val settings = merged.optJSONObject("settings") ?: JSONObject()
        val fallbackSettings = fallback.getJSONObject("settings")
        val keys = fallbackSettings.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // An existing "dns" setting is kept, while every other fallback key overwrites the
            // current value.
            if (key == "dns" && settings.has(key)) continue
            settings.put(key, fallbackSettings[key])
        }
        merged.put("settings", settings)
        if (tun?.has("sniffing") != true) {
            merged.put("sniffing", originalLocal?.optJSONObject("sniffing") ?: fallback.getJSONObject("sniffing"))
        }

        val tunTag = tun?.optString("tag").orEmpty().ifBlank { InboundTagProvider.generateTag(obj, "tun-in") }
        merged.put("tag", tunTag)
        val localTag = originalLocal?.optString("tag")
        // Routing rules that matched the local inbound also get the new TUN tag.
        if (tun == null && originalLocal != null && !localTag.isNullOrBlank()) {
            val rules = obj.optJSONObject("routing")?.optJSONArray("rules")
            if (rules != null) {
                for (i in 0 until rules.length()) {
                    val tags = rules.optJSONObject(i)?.optJSONArray("inboundTag") ?: continue
                    val values = (0 until tags.length()).map { tags.optString(it) }
                    if (values.contains(originalLocal.getString("tag")) && !values.contains(tunTag)) tags.put(tunTag)
                }
            }
        }
        // The merged TUN goes first, then every non-tun inbound, so any tun entries after the
        // first are discarded.
        obj.put("inbounds", JSONArray().put(merged).apply { others.forEach { put(it) } })
    }
}
