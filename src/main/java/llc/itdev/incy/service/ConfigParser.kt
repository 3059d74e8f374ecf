package llc.itdev.incy.service

import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the configs a latency probe runs. A "link" is an engine JSON config whose first outbound
 * is the one to probe; the probe config is a link with the worker's SOCKS inbound.
 */
object ConfigParser {
    /**
     * Gives the object itself, for callers that reach it through an instance.
     */
    val instance: ConfigParser get() = this

    private val PROXY_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard", "hysteria")

    /** The link of a config without a full JSON: its outbound only. */
    fun buildLink(config: VLESSConfig): String =
        JSONObject().put("outbounds", JSONArray().put(CoreConfigBuilder.outbound(config))).toString()

    /** The full config as it stands: its routing decides the outbound. */
    fun primaryLink(fullConfig: String): String = JSONObject(fullConfig).toString()

    /**
     * One link per proxy outbound a balancer selects: that outbound is moved first and the routing
     * and observatory are dropped, so unrouted traffic goes to it.
     */
    fun balancerLinks(fullConfig: String): List<String> {
        val root = JSONObject(fullConfig)
        // A config without an outbounds array yields the single whole-config link.
        val outbounds = root.optJSONArray("outbounds") ?: return listOf(primaryLink(fullConfig))
        val selectors = mutableListOf<String>()
        root.optJSONObject("routing")?.optJSONArray("balancers")?.let { balancers ->
            for (i in 0 until balancers.length()) {
                // A balancer entry without a selector array adds no prefixes.
                val selector = balancers.optJSONObject(i)?.optJSONArray("selector") ?: continue
                // Selectors are tag prefixes; an empty selector matches every tag, since every
                // string starts with "".
                for (j in 0 until selector.length()) selectors.add(selector.optString(j))
            }
        }
        val links = mutableListOf<String>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // The comparison is case-insensitive; freedom, blackhole and other non-proxy outbounds
            // never get a link.
            if (outbound.optString("protocol").lowercase() !in PROXY_PROTOCOLS) continue
            val tag = outbound.optString("tag")
            // Without balancers every proxy outbound counts; otherwise those whose tag starts
            // with a selector prefix.
            if (selectors.isNotEmpty() && selectors.none { tag.startsWith(it) }) continue
            // Each link is parsed anew from the input, so no link shares objects with another.
            val copy = JSONObject(fullConfig)
            val reordered = JSONArray().put(outbound)
            // The other outbounds follow in their old order: [a, b, c] probing c gives [c, a, b].
            for (k in 0 until outbounds.length()) if (k != i) reordered.put(outbounds.get(k))
            copy.put("outbounds", reordered)
            copy.remove("routing")
            copy.remove("observatory")
            copy.remove("burstObservatory")
            links.add(copy.toString())
        }
        // When no outbound qualifies, the whole config is probed as it stands.
        return links.ifEmpty { listOf(primaryLink(fullConfig)) }
    }

    /**
     * The ping config of [link]: for a config without a full JSON the same config a connect
     * builds with [template]'s routing; a full JSON keeps its own routing.
     */
    fun readM(
        link: String,
        port: Int,
        json: Boolean,
        template: RoutingProfile?,
        cfg: VLESSConfig,
        protocolMode: String,
    ): String {
        val options = CoreConfigBuilder.Options(socksPort = port, profile = template)
        return if (cfg.fullConfigJson.isNullOrBlank()) {
            CoreConfigBuilder.build(cfg, options)
        } else {
            // The link takes the place of the full JSON, so the probe runs the link's outbound
            // order.
            CoreConfigBuilder.build(cfg.copy(fullConfigJson = link), options.copy(profile = null))
        }
    }

    /**
     * [json] with one no-auth SOCKS inbound on 127.0.0.1:[socksPort] in place of all its inbounds
     * and no API service. Throws when it has no outbound.
     */
    fun buildProbeConfig(json: String, socksPort: Int): String {
        val root = JSONObject(json)
        val outbounds = root.optJSONArray("outbounds")
        // Throws IllegalArgumentException on a missing or empty outbounds array.
        require(outbounds != null && outbounds.length() > 0) { "no outbounds" }
        root.put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("tag", "socks-in")
                    .put("listen", "127.0.0.1")
                    .put("port", socksPort)
                    .put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            )
        )
        // The API service is dropped along with the rules that route to it, because its inbound is
        // gone.
        root.remove("api")
        root.optJSONObject("routing")?.optJSONArray("rules")?.let { rules ->
            val kept = JSONArray()
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                // Rules without an outboundTag, such as balancer rules, are kept.
                if (rule.optString("outboundTag") != "api") kept.put(rule)
            }
            root.getJSONObject("routing").put("rules", kept)
        }
        return root.toString()
    }
}
