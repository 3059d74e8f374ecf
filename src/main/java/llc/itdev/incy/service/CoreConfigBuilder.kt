/*
 * Produces the engine JSON in two ways. It starts from the server's own full JSON when present.
 * Otherwise it generates a skeleton of a proxy outbound, direct and block outbounds, and DNS and
 * routing from the routing profile. Either way it then rewrites the log section, puts the app's
 * local mixed inbound in place of local proxy inbounds, turns on inbound stats, and branches on
 * TUN mode. The one-argument build reads the shared options, so options must be set before it is
 * called.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.TunnelService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the engine's JSON config for the selected server: the local SOCKS inbound, the TUN inbound
 * in TUN mode, DNS and routing from the active routing profile and the server's outbound.
 */
object CoreConfigBuilder {
    /** Settings the config is built from; set by the view model before each connect. */
    data class Options(
        val socksPort: Int = TunnelService.SOCKS_PORT,
        val credentials: Pair<String, String>? = null,
        val profile: RoutingProfile? = null,
        val tun: Boolean = false,
        val allowIpv6: Boolean = false,
        val logLevel: String = "warning",
    )

    /**
     * Replaced as a whole immutable value, and volatile so a build on another thread sees the
     * latest assignment.
     */
    @Volatile
    var options: Options = Options()

    /**
     * Port of the loopback "api" inbound added only in TUN mode.
     */
    const val STATS_API_PORT = 10813

    fun build(config: VLESSConfig): String = build(config, options)

    fun build(config: VLESSConfig, options: Options): String {
        // A non-blank fullConfigJson is parsed and keeps its own outbounds, dns and routing, so
        // options.profile only shapes the generated skeleton. Malformed JSON throws from the
        // JSONObject constructor.
        val root = config.fullConfigJson?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
            ?: JSONObject()
                .put("outbounds", JSONArray().put(outbound(config)).put(outboundOf("freedom", "direct")).put(outboundOf("blackhole", "block")))
                .put("dns", dns(options))
                .put("routing", routing(options))
        // Always overwritten, and the access log is set to "none".
        root.put("log", JSONObject().put("loglevel", options.logLevel).put("access", "none"))
        // The app's inbound goes first, ahead of any kept inbounds.
        val inbounds = JSONArray().put(socksInbound(options))
        // A full config keeps its own inbounds except the local proxy ones, which the app's replace.
        root.optJSONArray("inbounds")?.let { old ->
            for (i in 0 until old.length()) {
                // Array entries that are not objects are dropped.
                val inbound = old.optJSONObject(i) ?: continue
                // For example, a full config with [socks, tun, dokodemo-door] ends up as [app
                // mixed, tun, dokodemo-door].
                if (inbound.optString("protocol") !in setOf("socks", "mixed", "http")) inbounds.put(inbound)
            }
        }
        root.put("inbounds", inbounds)
        root.put("stats", JSONObject())
        // Existing policy and system objects are reused, so other policy settings of a full config
        // survive and only the two stats flags change.
        val policy = root.optJSONObject("policy") ?: JSONObject().also { root.put("policy", it) }
        val system = policy.optJSONObject("system") ?: JSONObject().also { policy.put("system", it) }
        system.put("statsInboundUplink", true).put("statsInboundDownlink", true)
        if (options.tun) {
            // Receives the TUN inbound and the SOCKS port here, while the non-TUN branch passes
            // null.
            InboundConfigEditor.mergeInbounds(root, tunInbound(options), options.socksPort)
            TunConfigPatcher.configureTun(root)
            TunDnsPatcher.patchConfig(root)
            // The helper and the Windows worker run their own core; their counters are read over
            // the stats API.
            root.optJSONArray("inbounds")?.put(
                JSONObject().put("tag", "api").put("listen", "127.0.0.1").put("port", STATS_API_PORT)
                    .put("protocol", "dokodemo-door").put("settings", JSONObject().put("address", "127.0.0.1"))
            )
            // The "api" tag ties this service to the inbound added above and to the routing rule
            // below.
            root.put("api", JSONObject().put("tag", "api").put("services", JSONArray().put("StatsService")))
            val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
            // The api rule is built first and the old rules are appended after it, so it is
            // matched before all others. For example, [block, direct] becomes [api, block,
            // direct].
            val rules = JSONArray().put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("api")).put("outboundTag", "api"))
            routing.optJSONArray("rules")?.let { for (i in 0 until it.length()) rules.put(it.get(i)) }
            routing.put("rules", rules)
            TunConfigurator.enableInboundStats(root, routeOnDemand = true)
        } else {
            InboundConfigEditor.mergeInbounds(root, null, options.socksPort)
            FreedomOutboundPatcher.applyForceIp(root)
        }
        return XrayConfigPatcher.patchOutbounds(root.toString())
    }

    /**
     * Listens on loopback only. With credentials (user, pass) it requires password auth for that
     * single account, otherwise no auth. It uses protocol mixed under the socks-in tag.
     */
    private fun socksInbound(options: Options): JSONObject {
        val settings = JSONObject().put("udp", true)
        val creds = options.credentials
        if (creds != null) {
            settings.put("auth", "password")
                .put("accounts", JSONArray().put(JSONObject().put("user", creds.first).put("pass", creds.second)))
        } else {
            settings.put("auth", "noauth")
        }
        return JSONObject()
            .put("tag", "socks-in")
            .put("listen", "127.0.0.1")
            .put("port", options.socksPort)
            .put("protocol", "mixed")
            .put("settings", settings)
            .put("sniffing", sniffing())
    }

    /**
     * Lets the engine take the destination from HTTP, TLS and QUIC traffic.
     */
    private fun sniffing() = JSONObject().put("enabled", true)
        .put("destOverride", JSONArray().put("http").put("tls").put("quic"))

    private fun tunInbound(options: Options): JSONObject {
        val settings = JSONObject()
            .put("name", TunnelService.TUN_DEVICE)
            .put("mtu", TunnelService.TUN_MTU)
            .put("gateway", JSONArray().put("${TunnelService.TUN_ADDRESS}/30"))
        // Only the Windows worker installs the routes itself; the Linux helper and the macOS
        // extension set them up outside the core.
        TunConfigurator.applyTunSettings(
            settings,
            autoRoute = OsDetector.isWindows,
            dnsOnTun = true,
            ipv6Routes = options.allowIpv6,
            dnsIsGateway = false,
        )
        return JSONObject().put("tag", "tun-in").put("protocol", "tun").put("settings", settings).put("sniffing", sniffing())
    }

    private fun outboundOf(protocol: String, tag: String) = JSONObject().put("protocol", protocol).put("tag", tag)

    /** The server's outbound, tagged "proxy". */
    fun outbound(c: VLESSConfig): JSONObject {
        // "proxy" is the tag the generated routing rules send proxied traffic to.
        val out = JSONObject().put("tag", "proxy")
        val settings = JSONObject()
        fun server() = JSONObject().put("address", c.address).put("port", c.port)
        // Adds a single user only when uuid is non-empty, with a null password written as "".
        fun userPass(server: JSONObject) = server.apply {
            if (c.uuid.isNotEmpty()) put("users", JSONArray().put(JSONObject().put("user", c.uuid).put("pass", c.password.orEmpty())))
        }
        // VLESS and VMess use vnext, while Trojan, Shadowsocks, SOCKS and HTTP use servers.
        // WireGuard and Hysteria2 return early without stream(), and any other protocol throws.
        when (c.protocol) {
            ProxyProtocol.VLESS -> {
                out.put("protocol", "vless")
                // A blank encryption becomes "none", and flow is written only when non-blank.
                val user = JSONObject().put("id", c.uuid).put("encryption", c.encryption.ifBlank { "none" })
                c.flow?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
                settings.put("vnext", JSONArray().put(server().put("users", JSONArray().put(user))))
            }
            ProxyProtocol.VMESS -> {
                out.put("protocol", "vmess")
                // A null alterId becomes 0. Encryption is used as security unless it is blank or
                // "none", which give "auto".
                val user = JSONObject().put("id", c.uuid).put("alterId", c.alterId ?: 0)
                    .put("security", c.encryption.takeIf { it.isNotBlank() && it != "none" } ?: "auto")
                settings.put("vnext", JSONArray().put(server().put("users", JSONArray().put(user))))
            }
            ProxyProtocol.TROJAN -> {
                out.put("protocol", "trojan")
                settings.put("servers", JSONArray().put(server().put("password", c.password.orEmpty())))
            }
            ProxyProtocol.SHADOWSOCKS -> {
                out.put("protocol", "shadowsocks")
                settings.put("servers", JSONArray().put(server().put("method", c.method.orEmpty()).put("password", c.password.orEmpty())))
            }
            ProxyProtocol.SOCKS -> {
                out.put("protocol", "socks")
                settings.put("servers", JSONArray().put(userPass(server())))
            }
            ProxyProtocol.HTTP -> {
                out.put("protocol", "http")
                settings.put("servers", JSONArray().put(userPass(server())))
            }
            ProxyProtocol.WIREGUARD -> {
                out.put("protocol", "wireguard")
                settings.put("secretKey", c.password.orEmpty())
                settings.put("address", JSONArray(csv(c.wgAddress).ifEmpty { listOf("10.0.0.2/32") }))
                val peer = JSONObject().put("publicKey", c.publicKey.orEmpty()).put("endpoint", "${c.address}:${c.port}")
                c.wgPresharedKey?.takeIf { it.isNotBlank() }?.let { peer.put("preSharedKey", it) }
                csv(c.wgAllowedIPs).takeIf { it.isNotEmpty() }?.let { peer.put("allowedIPs", JSONArray(it)) }
                c.wgPersistentKeepalive?.let { peer.put("keepAlive", it) }
                settings.put("peers", JSONArray().put(peer))
                c.wgMtu?.let { settings.put("mtu", it) }
                // Written only when exactly three entries parse as integers. For example, "1,2,3"
                // gives [1,2,3], while "1,x,3" leaves two and is omitted.
                csv(c.wgReserved).mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }?.let { settings.put("reserved", JSONArray(it)) }
                // Returning here means WireGuard never gets streamSettings.
                return out.put("settings", settings)
            }
            ProxyProtocol.HYSTERIA2 -> {
                out.put("protocol", "hysteria")
                // Hysteria puts address and port directly in settings and always rides on TLS in
                // its stream.
                settings.put("version", 2).put("address", c.address).put("port", c.port)
                val hysteria = JSONObject().put("version", 2).put("auth", c.password.orEmpty())
                // For example, 50 becomes "50 mbps".
                c.hy2UpMbps?.let { hysteria.put("up", "$it mbps") }
                c.hy2DownMbps?.let { hysteria.put("down", "$it mbps") }
                val stream = JSONObject().put("network", "hysteria").put("security", "tls")
                    .put("tlsSettings", tls(c)).put("hysteriaSettings", hysteria)
                // Parsed as a JSON object, so malformed text throws.
                c.finalmask?.takeIf { it.isNotBlank() }?.let { stream.put("finalmask", JSONObject(it)) }
                return out.put("settings", settings).put("streamSettings", stream)
            }
            else -> throw IllegalArgumentException("${c.protocol.displayName} is not an engine protocol")
        }
        // Reached only by the vnext and servers protocols.
        return out.put("settings", settings).put("streamSettings", stream(c))
    }

    /**
     * Null gives an empty list. Pieces are trimmed and empty ones dropped, so "a, ,b" gives [a,
     * b].
     */
    private fun csv(value: String?): List<String> =
        value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * serverName falls back to the server address when sni is blank. allowInsecure is written only
     * when it is true.
     */
    private fun tls(c: VLESSConfig): JSONObject = JSONObject().apply {
        (c.sni?.takeIf { it.isNotBlank() } ?: c.address).let { put("serverName", it) }
        if (c.allowInsecure == true) put("allowInsecure", true)
        c.fingerprint?.takeIf { it.isNotBlank() }?.let { put("fingerprint", it) }
        c.alpn?.takeIf { it.isNotEmpty() }?.let { put("alpn", JSONArray(it)) }
    }

    private fun stream(c: VLESSConfig): JSONObject {
        // Lowercased before matching. "", tcp and raw become raw, h2 and http become http, and any
        // other value passes through lowercased.
        val network = when (c.network.lowercase()) {
            "", "tcp", "raw" -> "raw"
            "h2", "http" -> "http"
            else -> c.network.lowercase()
        }
        // Unlike network, security is matched case-sensitively. Values other than "tls" and
        // "reality" get no settings object.
        val stream = JSONObject().put("network", network).put("security", c.security.ifBlank { "none" })
        when (c.security) {
            "tls" -> stream.put("tlsSettings", tls(c))
            "reality" -> stream.put("realitySettings", JSONObject().apply {
                put("serverName", c.sni.orEmpty())
                // Reality defaults the fingerprint to "chrome".
                put("fingerprint", c.fingerprint?.takeIf { it.isNotBlank() } ?: "chrome")
                put("publicKey", c.publicKey.orEmpty())
                put("shortId", c.shortId.orEmpty())
                c.spiderX?.takeIf { it.isNotBlank() }?.let { put("spiderX", it) }
            })
        }
        // A blank path or host counts as absent, and absent paths become "/" below.
        val path = c.path?.takeIf { it.isNotBlank() }
        val host = c.host?.takeIf { it.isNotBlank() }
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", path ?: "/").apply { host?.let { put("host", it) } })
            "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().put("path", path ?: "/").apply { host?.let { put("host", it) } })
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", c.serviceName.orEmpty()).apply {
                c.authority?.takeIf { it.isNotBlank() }?.let { put("authority", it) }
            })
            "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", path ?: "/").apply {
                host?.let { put("host", it) }
                c.xhttpMode?.takeIf { it.isNotBlank() }?.let { put("mode", it) }
                c.xhttpExtra?.takeIf { it.isNotBlank() }?.let { put("extra", JSONObject(it)) }
            })
            "http" -> stream.put("httpSettings", JSONObject().put("path", path ?: "/").apply { host?.let { put("host", JSONArray().put(it)) } })
            "kcp" -> stream.put("kcpSettings", JSONObject().apply {
                // A null header type becomes "none".
                put("header", JSONObject().put("type", c.headerType ?: "none"))
                c.kcpSeed?.takeIf { it.isNotBlank() }?.let { put("seed", it) }
            })
            "raw" -> if (c.headerType == "http") {
                // Only raw with header type "http" gets HTTP header settings, and the path is
                // wrapped in an array.
                val request = JSONObject().put("path", JSONArray().put(path ?: "/"))
                host?.let { request.put("headers", JSONObject().put("Host", JSONArray().put(it))) }
                stream.put("rawSettings", JSONObject().put("header", JSONObject().put("type", "http").put("request", request)))
            }
        }
        return stream
    }

    /**
     * remoteDNS is the first server. directDomains minus geoip entries go to domesticDNS with
     * skipFallback. For example, ["geosite:cn","geoip:cn"] sends only geosite:cn there. IPv4-only
     * queries are used unless IPv6 is allowed.
     */
    private fun dns(options: Options): JSONObject {
        val profile = options.profile ?: RoutingProfile.defaultProfile()
        val servers = JSONArray().put(profile.remoteDNS)
        val domestic = profile.directDomains.filter { !it.startsWith("geoip:") }
        if (domestic.isNotEmpty()) {
            servers.put(JSONObject().put("address", profile.domesticDNS).put("domains", JSONArray(domestic)).put("skipFallback", true))
        }
        return JSONObject()
            .put("hosts", JSONObject(profile.dnsHosts))
            .put("servers", servers)
            .put("queryStrategy", if (options.allowIpv6) "UseIP" else "UseIPv4")
    }

    private fun routing(options: Options): JSONObject {
        val profile = options.profile ?: RoutingProfile.defaultProfile()
        val rules = JSONArray()
        // Domains and IPs become separate rules, and an empty list adds none.
        fun add(outboundTag: String, domains: List<String>, ips: List<String>) {
            if (domains.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(domains)).put("outboundTag", outboundTag))
            if (ips.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("ip", JSONArray(ips)).put("outboundTag", outboundTag))
        }
        // The private-IP direct rule precedes every ordered group.
        if (profile.bypassPrivateIPs) add("direct", emptyList(), listOf("geoip:private"))
        // The route order names the rule groups in the order they are matched, e.g. BLOCK_PROXY_DIRECT.
        for (group in profile.routeOrder.name.split('_')) {
            when (group) {
                "BLOCK" -> add("block", profile.blockDomains, profile.blockIP)
                "PROXY" -> add("proxy", profile.proxyDomains, profile.proxyIP)
                "DIRECT" -> add("direct", profile.directDomains, profile.directIP)
            }
        }
        // Without global proxy everything not matched above goes direct.
        if (!profile.globalProxy) rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"))
        // Any strategy other than the two mapped names becomes AsIs.
        val strategy = when (profile.domainStrategy.name) {
            "IP_IF_NON_MATCH" -> "IPIfNonMatch"
            "IP_ON_DEMAND" -> "IPOnDemand"
            else -> "AsIs"
        }
        return JSONObject().put("domainStrategy", strategy).put("rules", rules)
    }
}
