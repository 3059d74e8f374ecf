package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

object TunConfigPatcher {
    /**
     * Находит все TUN-inbound в конфиге и, если у какого-то из них нет tag,
     * генерирует уникальный тег. Затем добавляет правило, которое направляет
     * multicast и broadcast трафик (224.0.0.0/4, 255.255.255.255/32, ff00::/8)
     * с этих inbound в blackhole outbound.
     *
     * Конфиг модифицируется на месте.
     */
    @JvmStatic
    fun configureTun(config: JSONObject) {
        // Without inbounds or a TUN inbound the config is left untouched: no outbound, routing or
        // rule is added.
        val inbounds = config.optJSONArray("inbounds") ?: return

        // Найти все TUN-inbound
        val tunInbounds = mutableListOf<JSONObject>()
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(i) ?: continue
            if (inbound.optString("protocol") == "tun") {
                tunInbounds.add(inbound)
            }
        }
        if (tunInbounds.isEmpty()) return

        // Гарантировать, что каждый TUN-inbound имеет tag
        // и собрать все tag в список
        val tunTags = tunInbounds.map { inbound ->
            var tag = inbound.optString("tag", "")
            // Only a missing or blank tag is replaced; existing tags are kept, and distinct()
            // collapses inbounds that already share a tag.
            if (tag.isNullOrBlank()) {
                tag = InboundTagProvider.generateTag(config, "incy-tun-in")
                inbound.put("tag", tag)
            }
            tag
        }.distinct()

        // Убедиться, что существует blackhole outbound
        val outbounds = config.optJSONArray("outbounds") ?: JSONArray().also {
            config.put("outbounds", it)
        }
        var blackhole: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("protocol") == "blackhole") {
                val resp = ob.optJSONObject("settings")?.optJSONObject("response")
                val respType = resp?.optString("type", "none")
                // A blackhole that answers with an HTTP response is skipped; only a silent drop is
                // reused for multicast traffic.
                if (respType == "http") continue
                blackhole = ob
                break
            }
        }
        val blackholeOutbound = blackhole ?: JSONObject()
            .put("protocol", "blackhole")
            .also { outbounds.put(it) }
        var blackholeTag = blackholeOutbound.optString("tag")
        if (blackholeTag.isBlank()) {
            blackholeTag = InboundTagProvider.generateTag(config, "incy-tun-multicast-block")
            blackholeOutbound.put("tag", blackholeTag)
        }

        // Создать правило блокировки multicast
        val multicastRule = JSONObject()
            .put("type", "field")
            .put("inboundTag", JSONArray(tunTags))
            .put("ip", JSONArray().put("224.0.0.0/4").put("255.255.255.255/32").put("ff00::/8"))
            .put("outboundTag", blackholeTag)

        // Вставить правило в routing.rules (первым элементом)
        val routing = config.optJSONObject("routing") ?: JSONObject().also {
            config.put("routing", it)
        }
        // A missing rules array is treated as empty, and line 89 then stores the new array, so
        // routing always ends with the multicast rule first.
        val rules = routing.optJSONArray("rules") ?: JSONArray()

        val newRules = JSONArray()
        newRules.put(multicastRule)
        for (i in 0 until rules.length()) {
            val existingRule = rules.get(i)

            // The rule is always rebuilt and placed first, so a matching copy left by an earlier
            // run is dropped here; calling this twice on one config keeps a single copy.
            if (existingRule is JSONObject && existingRule.similar(multicastRule)) {
                continue
            }
            newRules.put(existingRule)
        }

        routing.put("rules", newRules)
    }
}
