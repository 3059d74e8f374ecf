package llc.itdev.incy.service

import org.json.JSONObject

/**
 * When the config defines DNS servers, sets `streamSettings.sockopt.domainStrategy: ForceIP`
 * on every `freedom` outbound that has no `sockopt.dialerProxy` and no domain or
 * target strategy of its own (`sockopt.domainStrategy`, `targetStrategy`,
 * `settings.domainStrategy`, `settings.targetStrategy`).
 */
internal object FreedomOutboundPatcher {

    fun applyForceIp(obj: JSONObject) {
        val dns = obj.optJSONObject("dns") ?: return
        val servers = dns.optJSONArray("servers") ?: return
        // Without DNS servers ForceIP would have nothing to resolve through, so nothing is
        // changed.
        if (servers.length() == 0) return

        val outbounds = obj.optJSONArray("outbounds") ?: return
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (outbound.optString("protocol") != "freedom") continue
            // Missing streamSettings or sockopt start as empty objects and are attached only when
            // the patch is applied.
            val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
            val sockopt = stream.optJSONObject("sockopt") ?: JSONObject()
            val freedomSettings = outbound.optJSONObject("settings")
            val hasDialerProxy = sockopt.optString("dialerProxy").isNotBlank()
            // Any explicit strategy, even an empty string value, counts as the outbound's own
            // choice and is kept.
            val hasFreedomStrategy = sockopt.has("domainStrategy") ||
                outbound.has("targetStrategy") ||
                (freedomSettings?.has("domainStrategy") == true) ||
                (freedomSettings?.has("targetStrategy") == true)
            if (hasDialerProxy || hasFreedomStrategy) continue
            sockopt.put("domainStrategy", "ForceIP")
            stream.put("sockopt", sockopt)
            outbound.put("streamSettings", stream)
        }
    }
}
