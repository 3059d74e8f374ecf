package llc.itdev.incy.core

import org.json.JSONArray
import org.json.JSONObject

/** Reads the engine's traffic counters ("inbound>>>TAG>>>traffic>>>uplink|downlink"). */
object StatsParser {
    /** Tags of the inbounds whose counters make up the session traffic: the TUN inbound in TUN mode, else the local proxy ones. */
    fun tagsFor(configJson: String, tun: Boolean): Set<String> {
        // With no "inbounds" array the result is empty. An empty set makes [parse] count nothing,
        // while null makes it count every inbound.
        val inbounds = JSONObject(configJson).optJSONArray("inbounds") ?: return emptySet()
        // TUN mode counts only "tun" inbounds; otherwise only socks, mixed and http are counted.
        val protocols = if (tun) setOf("tun") else setOf("socks", "mixed", "http")
        // Inbounds without a tag are dropped because a counter can only be matched by tag.
        return (0 until inbounds.length()).mapNotNull { inbounds.optJSONObject(it) }
            .filter { it.optString("protocol") in protocols }
            .map { it.optString("tag") }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /** Sums (uplink, downlink) of the given inbound tags from a list of {name, value} stats. */
    fun parse(json: String, tags: Set<String>?): Pair<Long, Long> {
        // Accepts a bare array or an object with a "stat" array; a missing "stat" gives (0, 0).
        // Text that is not JSON throws JSONException.
        val stats = json.trim().let { if (it.startsWith("[")) JSONArray(it) else JSONObject(it).optJSONArray("stat") ?: JSONArray() }
        var up = 0L
        var down = 0L
        for (i in 0 until stats.length()) {
            val stat = stats.optJSONObject(i) ?: continue
            val parts = stat.optString("name").split(">>>")
            // "inbound>>>socks-in>>>traffic>>>uplink" splits into four parts. Outbound and user
            // counters, or names with other shapes, are skipped.
            if (parts.size != 4 || parts[0] != "inbound" || parts[2] != "traffic") continue
            if (tags != null && parts[1] !in tags) continue
            when (parts[3]) {
                "uplink" -> up += stat.optLong("value")
                "downlink" -> down += stat.optLong("value")
            }
        }
        return up to down
    }

    /**
     * Same result as [parse]; never null, though the type allows it.
     */
    fun parseTrafficBytes(json: String, tags: Set<String>?): Pair<Long, Long>? = parse(json, tags)
}
