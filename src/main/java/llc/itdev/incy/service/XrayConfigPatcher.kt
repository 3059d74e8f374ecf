/*
 * Rewrites the outbounds of an Xray JSON config from legacy fields into their current forms.
 * patchOutbounds walks each outbound object in order: convertDnsOutbound turns a DNS outbound's
 * nonIPQuery/blockTypes into a rules array, and legacyChain checks proxySettings and returns its
 * tag, which is moved into streamSettings.sockopt.dialerProxy. Invalid or conflicting legacy
 * fields throw through require or error, so no patched string is returned in that case. Input
 * without an outbounds array is returned as given, and malformed JSON fails in the JSONObject
 * constructor.
 */
package llc.itdev.incy.service

import org.json.JSONArray
import org.json.JSONObject

object XrayConfigPatcher {

    fun patchOutbounds(configJson: String): String {
        val root = JSONObject(configJson)
        val outbounds = root.optJSONArray("outbounds") ?: return configJson

        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue

            convertDnsOutbound(outbound)
            val chainDialer = legacyChain(outbound, i)

            val streamSettings = outbound.optJSONObject("streamSettings") ?: JSONObject()
            val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
            // The streamSettings and sockopt objects are attached only when a chain tag exists, so
            // outbounds without proxySettings gain no empty objects.
            if (chainDialer != null) {
                sockopt.put("dialerProxy", chainDialer)
                streamSettings.put("sockopt", sockopt)
                outbound.put("streamSettings", streamSettings)
            }

            // legacyChain has already validated and consumed proxySettings, so the field is
            // dropped whether or not a chain was set.
            outbound.remove("proxySettings")
        }

        return root.toString()
    }

    private fun convertDnsOutbound(outbound: JSONObject) {
        if (outbound.optString("protocol") != "dns") return
        val settings = outbound.optJSONObject("settings") ?: return
        // isNull is true for both a missing key and a JSON null, so an outbound is treated as
        // legacy only when one of the fields holds a real value.
        val hasLegacy = !settings.isNull("nonIPQuery") || !settings.isNull("blockTypes")
        if (!hasLegacy) return

        val tag = outbound.optString("tag", "dns")
        require(settings.isNull("rules")) {
            "Legacy nonIPQuery/blockTypes cannot be mixed with DNS rules in outbound '$tag'"
        }

        val nonIPQuery = if (!settings.isNull("nonIPQuery")) settings.get("nonIPQuery") else ""
        require(nonIPQuery is String && nonIPQuery in setOf("", "reject", "drop", "skip")) {
            "Invalid nonIPQuery in outbound '$tag'"
        }
        // A missing or empty nonIPQuery behaves as "reject".
        val unexpectedQueryAction = nonIPQuery.ifEmpty { "reject" }
        val blockTypes = if (settings.isNull("blockTypes")) {
            emptyList()
        } else {
            val values = settings.optJSONArray("blockTypes") ?: error("Invalid blockTypes in outbound '$tag'")
            (0 until values.length()).map { index ->
                val value = values.get(index)
                val qType = value.toString().toIntOrNull()
                // The value must be a JSON number whose text parses as an Int. For example, 28
                // passes, while the string "28" fails the Number check and 28.5 fails toIntOrNull.
                require(value is Number && qType != null && qType in 0..65535) {
                    "Invalid blockTypes qType in outbound '$tag'"
                }
                qType
            }
        }

        val rules = JSONArray()
        if (blockTypes.isNotEmpty()) {
            // For blockTypes [65, 28] under the default reject mode, this builds
            // {"qType":"65,28","action":"return","rCode":5}. Under drop or skip, the action is
            // "drop" and no rCode is set.
            val rule = JSONObject().put("qType", blockTypes.joinToString(","))
            rule.put("action", if (unexpectedQueryAction == "reject") "return" else "drop")
            if (unexpectedQueryAction == "reject") rule.put("rCode", 5)
            rules.put(rule)
        }

        // A and AAAA queries are always hijacked; the rest follow the legacy nonIPQuery mode.
        rules.put(JSONObject().put("action", "hijack").put("qType", "1,28"))
        // This final rule has no qType. It maps skip to direct and drop to drop, and reject to
        // return with rCode 5.
        rules.put(JSONObject().apply {
            put("action", when (unexpectedQueryAction) {
                "skip" -> "direct"
                "drop" -> "drop"
                else -> "return"
            })
            if (unexpectedQueryAction == "reject") put("rCode", 5)
        })

        settings.put("rules", rules)
        settings.remove("nonIPQuery")
        settings.remove("blockTypes")
    }

    private fun legacyChain(outbound: JSONObject, index: Int): String? {
        if (!outbound.has("proxySettings")) return null
        // A proxySettings that is explicitly null is removed and yields no chain.
        if (outbound.isNull("proxySettings")) {
            outbound.remove("proxySettings")
            return null
        }
        val tag = outbound.optString("tag", "#$index")
        val proxySettings = outbound.optJSONObject("proxySettings")
            ?: error("Invalid proxySettings in outbound '$tag'")
        val layer = proxySettings.optString("tag").trim()
        require(layer.isNotEmpty()) { "Empty proxySettings.tag in outbound '$tag'" }
        val streamSettings = outbound.optJSONObject("streamSettings") ?: JSONObject()
        val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
        val dialerProxy = sockopt.optString("dialerProxy")
        // A dialerProxy that is already set is accepted only if it names the same tag. Otherwise
        // the two chain targets would disagree.
        require(dialerProxy.isEmpty() || dialerProxy == layer) {
            "Conflicting proxySettings.tag and dialerProxy in outbound '$tag'"
        }

        // Without transportLayer, only plain TCP/raw streams with no or TLS security
        // and no header obfuscation can be chained.
        if (!proxySettings.optBoolean("transportLayer", false)) {
            val network = streamSettings.optString("network").lowercase()
            val security = streamSettings.optString("security").lowercase()
            val header = (streamSettings.optJSONObject("rawSettings")
                ?: streamSettings.optJSONObject("tcpSettings"))?.optJSONObject("header")?.optString("type").orEmpty()
            require(
                network in setOf("", "tcp", "raw") &&
                    security in setOf("", "none", "tls") &&
                    header in setOf("", "none")
            ) {
                "Legacy application-level proxy chain in outbound '$tag' requires an updated provider config"
            }
        }
        // The trimmed tag is returned, and patchOutbounds writes it into sockopt.dialerProxy.
        return layer
    }
}
