/*
 * Converts proxy share links, WireGuard and AmneziaWG config text, and JSON subscription bodies
 * into VLESSConfig values, one model for every protocol here. parseConfig takes one entry and
 * picks a branch by scheme prefix, falling through parseOtherScheme to raw config text and Xray
 * JSON. parseConfigs takes a JSON array or object and may return several configs. The link
 * branches share companion helpers that cut off the '#' fragment, split it into a name and an
 * optional description, and read the query into a map. Each config built in this class gets a
 * random UUID as id and defaultName as subscriptionId.
 */
package llc.itdev.incy.data.subscription

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.UrlParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields; all parsing state lives in locals of each call, so one instance can serve any
 * number of calls.
 */
class ConfigParser {

    /**
     * Returns one config or null. Null comes from a failed required part (no host, no port, no
     * user info) or from any exception, which the catch at the end turns into null. A non-null
     * result is then stamped with the input text as originalUrl when it looks like a link.
     */
    fun parseConfig(input: String, defaultName: String? = null): VLESSConfig? {
        // Surrounding whitespace and newlines, common when links are pasted or split from a
        // subscription body, would otherwise defeat the startsWith checks below.
        val trimmed = input.trim()
        return try {
            when {
                trimmed.startsWith("vless://") -> {
                    // The fragment is read from the untrimmed link and cut off before URI() runs,
                    // so a display name with characters URI rejects, such as raw spaces, cannot
                    // make the whole link fail.
                    val fragment = getFragment(trimmed)
                    val stripped = stripFragment(trimmed)
                    val uri = URI(stripped)
                    // The UUID is kept as rawUserInfo, without percent-decoding. A link with no
                    // user part yields null.
                    val userInfo = uri.rawUserInfo ?: return null
                    val host = uri.host ?: return null
                    val port = uri.port
                    // URI.port is -1 when the link names no port, so a VLESS link without an
                    // explicit port is rejected rather than given a default.
                    if (port <= 0) return null

                    val hostPort = fragment ?: "$host:$port"
                    val (name, parsedServerDesc) = splitHostAndDescription(hostPort)
                    // decodeQueryValues drops keys whose value is empty, so every params lookup
                    // below is either null or a non-empty string.
                    val params = decodeQueryValues(uri.rawQuery ?: "")
                    val rawNetwork = params["type"] ?: "tcp"
                    // "splithttp" in any letter case is stored as "xhttp"; any other type value,
                    // or "tcp" when absent, passes through unchanged.
                    val effectiveNetwork = if (rawNetwork.equals("splithttp", ignoreCase = true)) "xhttp" else rawNetwork
                    // Defaults when a key is missing: encryption and security "none", network
                    // "tcp", and sni falls back to the link host. allowInsecure is true only for
                    // the exact strings "1" or "true". The description taken from the fragment
                    // wins over a base64 serverDescription query parameter.
                    VLESSConfig(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        address = host,
                        port = port,
                        protocol = ProxyProtocol.VLESS,
                        uuid = userInfo,
                        encryption = params["encryption"] ?: "none",
                        flow = params["flow"],
                        network = effectiveNetwork,
                        security = params["security"] ?: "none",
                        sni = params["sni"]?.takeIf { it.isNotEmpty() } ?: host,
                        allowInsecure = params["allowInsecure"] == "1" || params["allowInsecure"] == "true",
                        fingerprint = params["fp"],
                        publicKey = params["pbk"],
                        shortId = params["sid"],
                        spiderX = params["spx"],
                        path = params["path"],
                        host = params["host"],
                        serviceName = params["serviceName"],
                        authority = params["authority"],
                        alpn = UrlParams.parseAlpnParam(uri.rawQuery),
                        headerType = params["headerType"],
                        xhttpMode = params["mode"],
                        xhttpExtra = params["extra"],
                        sit = params["sit"]?.toIntOrNull(),
                        sil = params["sil"]?.toIntOrNull(),
                        kcpSeed = params["seed"],
                        mtu = params["mtu"]?.toIntOrNull(),
                        tti = params["tti"]?.toIntOrNull(),
                        quicSecurity = params["quicSecurity"],
                        quicKey = params["key"],
                        finalmask = params["fm"],
                        pinnedPeerCertSha256 = params["pcs"],
                        verifyPeerCertByName = params["vcn"],
                        echConfigList = params["ech"],
                        mldsa65Verify = params["pqv"],
                        fragmentPackets = params["fragmentPackets"],
                        fragmentLength = params["fragmentLength"],
                        fragmentInterval = params["fragmentInterval"],
                        subscriptionId = defaultName,
                        customDescription = parsedServerDesc ?: decodeServerDescription(params)
                    )
                }
                trimmed.startsWith("vmess://") -> {
                    parseVmess(trimmed, defaultName)
                }
                trimmed.startsWith("trojan://") -> {
                    // Same URI approach as VLESS. Here, though, the fragment is read only after
                    // the URI is built and checked, so a link with no host or port returns before
                    // the name is worked out.
                    val stripped = stripFragment(trimmed)
                    val uri = URI(stripped)
                    // A Trojan password may hold a literal '+', so urlDecodePlus is used. A
                    // password sent as "a+b%21" is stored as "a+b!".
                    val password = (uri.rawUserInfo ?: return null).urlDecodePlus()
                    val host = uri.host ?: return null
                    val port = uri.port
                    if (port <= 0) return null

                    // The fragment is taken from trimmed, not from stripped, because stripped has
                    // already lost everything after '#'.
                    val trojanHostPort = getFragment(trimmed) ?: "$host:$port"
                    val (name, trojanDesc) = splitHostAndDescription(trojanHostPort)
                    val params = decodeQueryValues(uri.rawQuery ?: "")
                    val rawTrojanNetwork = params["type"] ?: "tcp"
                    val trojanNetwork = if (rawTrojanNetwork.equals("splithttp", ignoreCase = true)) "xhttp" else rawTrojanNetwork
                    // Trojan defaults differ from VLESS: security is "tls" when absent, and sni is
                    // tried from "sni", then "peer", then the host. Encryption, allowInsecure and
                    // uuid are not set from the link.
                    VLESSConfig(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        address = host,
                        port = port,
                        protocol = ProxyProtocol.TROJAN,
                        password = password,
                        flow = params["flow"],
                        network = trojanNetwork,
                        security = params["security"] ?: "tls",
                        sni = params["sni"] ?: params["peer"] ?: host,
                        fingerprint = params["fp"],
                        publicKey = params["pbk"],
                        shortId = params["sid"],
                        spiderX = params["spx"],
                        path = params["path"],
                        serviceName = params["serviceName"],
                        host = params["host"],
                        authority = params["authority"],
                        alpn = UrlParams.parseAlpnParam(uri.rawQuery),
                        headerType = params["headerType"],
                        xhttpMode = params["mode"],
                        xhttpExtra = params["extra"],
                        sit = params["sit"]?.toIntOrNull(),
                        sil = params["sil"]?.toIntOrNull(),
                        kcpSeed = params["seed"],
                        mtu = params["mtu"]?.toIntOrNull(),
                        tti = params["tti"]?.toIntOrNull(),
                        quicSecurity = params["quicSecurity"],
                        quicKey = params["key"],
                        finalmask = params["fm"],
                        pinnedPeerCertSha256 = params["pcs"],
                        verifyPeerCertByName = params["vcn"],
                        echConfigList = params["ech"],
                        mldsa65Verify = params["pqv"],
                        fragmentPackets = params["fragmentPackets"],
                        fragmentLength = params["fragmentLength"],
                        fragmentInterval = params["fragmentInterval"],
                        subscriptionId = defaultName,
                        customDescription = trojanDesc ?: decodeServerDescription(params)
                    )
                }
                trimmed.startsWith("ss://") -> {
                    parseShadowsocks(trimmed, defaultName)
                }
                trimmed.startsWith("hysteria2://") ||
                    trimmed.startsWith("hy2://") -> {
                        val stripped = trimmed.replace("hy2://", "hysteria2://").removePrefix("hysteria2://")
                        val atIndex = stripped.indexOf('@')
                        // The part before the first '@' is the auth password; a link without '@'
                        // has no password and is rejected.
                        if (atIndex < 0) return null
                        val authPart = stripped.substring(0, atIndex)
                        val afterAt = stripped.substring(atIndex + 1)

                        val fragmentIndex = afterAt.indexOf('#')
                        // A '?' that appears after the '#' belongs to the name, not the query. For
                        // "pw@h:443#a?b" queryIndex is set to -1 and "a?b" stays in the fragment.
                        val queryIndex = afterAt.indexOf('?').let { if (fragmentIndex >= 0 && it > fragmentIndex) -1 else it }

                        val authority = when {
                            queryIndex >= 0 -> afterAt.substring(0, queryIndex)
                            fragmentIndex >= 0 -> afterAt.substring(0, fragmentIndex)
                            else -> afterAt
                        }.trimEnd('/')

                        val queryPart = if (queryIndex >= 0) {
                            val end = if (fragmentIndex >= 0 && fragmentIndex > queryIndex) fragmentIndex else afterAt.length
                            afterAt.substring(queryIndex + 1, end)
                        } else ""

                        val fragmentPart = if (fragmentIndex >= 0) afterAt.substring(fragmentIndex + 1) else ""

                        // A bracketed IPv6 host such as "[2001:db8::1]:8443" gives host
                        // "2001:db8::1" and port spec "8443". With no ":port" after the bracket,
                        // 443 is assumed. If the ']' is missing, substring throws and the outer
                        // catch returns null.
                        val (host, portSpec) = if (authority.startsWith("[")) {
                            val closing = authority.indexOf(']')
                            val h = authority.substring(1, closing)
                            val afterBracket = authority.substring(closing + 1)
                            val p = if (afterBracket.startsWith(":")) afterBracket.substring(1) else "443"
                            h to p
                        } else {
                            // lastIndexOf keeps everything before the final colon as host. colon >
                            // 0 means a string that starts with ':' or has no colon keeps the
                            // whole authority as host, with port 443.
                            val colon = authority.lastIndexOf(':')
                            if (colon > 0) authority.substring(0, colon) to authority.substring(colon + 1) else authority to "443"
                        }

                        // the port part may be a list or range ("443,8443" or "20000-30000"); the first port is used
                        val port = portSpec.split(",")[0].split("-")[0].toIntOrNull() ?: return null

                        // The fallback name uses the full port spec, so "server.test:443,8443"
                        // keeps its list while port is 443.
                        val (name, desc) = splitHostAndDescription(
                            fragmentPart.urlDecode().ifEmpty { "$host:$portSpec" }
                        )
                        val params = decodeQueryValues(queryPart)

                        // security is "none" only when insecure is exactly "1"; any other value or
                        // none at all gives "tls". sni is not defaulted to the host here.
                        // pinSHA256, obfs, obfs-password, up and down are mapped to their own
                        // fields, and up and down are dropped when they are not integers.
                        VLESSConfig(
                            id = UUID.randomUUID().toString(),
                            name = name,
                            address = host,
                            port = port,
                            protocol = ProxyProtocol.HYSTERIA2,
                            password = authPart.urlDecode(),
                            security = if (params["insecure"] == "1") "none" else "tls",
                            sni = params["sni"],
                            fingerprint = params["fp"],
                            alpn = UrlParams.parseAlpnParam(queryPart),
                            finalmask = params["fm"],
                            pinnedPeerCertSha256 = params["pinSHA256"],
                            hy2Obfs = params["obfs"],
                            hy2ObfsPassword = params["obfs-password"],
                            hy2UpMbps = params["up"]?.toIntOrNull(),
                            hy2DownMbps = params["down"]?.toIntOrNull(),
                            subscriptionId = defaultName,
                            customDescription = desc ?: decodeServerDescription(params)
                        )
                    }
                else -> {
                    // Anything that is not one of the five schemes above, including plain config
                    // text and JSON, is tried here.
                    parseOtherScheme(trimmed, defaultName)
                }
            }?.let { config ->
                // A share link is kept as given, so the server can be shared again as that link.
                if (trimmed.contains("://") && !trimmed.startsWith("{")) config.copy(originalUrl = trimmed) else config
            }
        } catch (e: Exception) {
            // Only the first 50 characters of the input go into the log line. The entry is then
            // skipped by returning null.
            System.err.println("ConfigParser: Failed to parse: ${trimmed.take(50)}... ${e.message}")
            null
        }
    }

    /**
     * The checks run in a fixed order. The AmneziaWG text test must come before the WireGuard
     * test: every AmneziaWG config also passes isWireGuardConfig, so testing WireGuard first would
     * parse it as plain WireGuard.
     */
    private fun parseOtherScheme(trimmed: String, defaultName: String?): VLESSConfig? {

        if (trimmed.startsWith("socks://") || trimmed.startsWith("socks5://")) {
            return parseSocks(trimmed, defaultName)
        }

        if (trimmed.startsWith("wireguard://") || trimmed.startsWith("wg://")) {
            return parseWireGuardUri(trimmed, defaultName)
        }

        if (trimmed.startsWith("http://") && trimmed.contains("@")) {
            return parseHttpProxy(trimmed, defaultName)
        }

        // parseAmneziaWgUri returns the decoded config text and the optional name from the
        // fragment. Any Throwable from Logger.parseAmneziaWg is turned into null, so one bad link
        // cannot abort the caller.
        if (trimmed.startsWith("amneziawg://", ignoreCase = true) || trimmed.startsWith("awg://", ignoreCase = true)) {
            val parsedUri = parseAmneziaWgUri(trimmed) ?: return null
            return try {
                Logger.parseAmneziaWg(parsedUri.first, parsedUri.second, defaultName)
            } catch (_: Throwable) {
                null
            }
        }

        if (trimmed.startsWith("vpn://", ignoreCase = true)) {
            val decoded = decodeVmessPayload(trimmed) ?: return null
            // Only the name part of the fragment is kept; any serverDescription in it is dropped.
            // It is passed on for the AmneziaWG case only.
            val nameFromFragment = getFragment(trimmed)?.let { splitHostAndDescription(it).first }
            return when {
                isAmneziaWgConfig(decoded) -> Logger.parseAmneziaWg(decoded, nameFromFragment, defaultName)
                isWireGuardConfig(decoded) -> parseWireGuard(decoded, defaultName)
                else -> null
            }
        }

        // Raw config text pasted without any scheme reaches this point and the next check.
        if (isAmneziaWgConfig(trimmed)) {
            return try {
                Logger.parseAmneziaWg(trimmed, null, defaultName)
            } catch (_: Throwable) {
                null
            }
        }

        if (isWireGuardConfig(trimmed)) {
            return parseWireGuard(trimmed, defaultName)
        }

        // Text counts as Xray JSON only when it starts with '{' and mentions both "inbounds" and
        // "outbounds". parseXrayJson keeps the whole text in fullConfigJson.
        if (trimmed.trim().startsWith("{") && trimmed.contains("\"inbounds\"") && trimmed.contains("\"outbounds\"")) {
            return parseXrayJson(trimmed, defaultName)
        }

        return null
    }

    /**
     * Works like the other URI parsers: the fragment is cut off first, and a link with no host or
     * no port returns null.
     */
    private fun parseSocks(trimmed: String, defaultName: String?): VLESSConfig? {
        val fragment = getFragment(trimmed)
        val stripped = stripFragment(trimmed)
        // URI has no special meaning for either scheme; the rewrite just gives one form. host,
        // port and user info are read the same way.
        val uri = URI(stripped.replace("socks5://", "socks://"))
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null

        // User info is percent-decoded and then split at the first colon. "user:pa:ss" gives
        // username "user" and password "pa:ss". With no colon, or a colon at index 0, the whole
        // string becomes the username and the password is null. The username is stored in the uuid
        // field.
        val userInfo = uri.rawUserInfo?.urlDecode() ?: ""
        val colonIdx = userInfo.indexOf(':')
        val username = if (colonIdx > 0) userInfo.substring(0, colonIdx) else userInfo
        val password = if (colonIdx > 0) userInfo.substring(colonIdx + 1) else null

        val socksHostPort = fragment ?: "$host:$port"
        val (name, parsedDesc) = splitHostAndDescription(socksHostPort)

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = host,
            port = port,
            protocol = ProxyProtocol.SOCKS,
            uuid = username,
            password = password,
            network = "tcp",
            security = "none",
            subscriptionId = defaultName,
            customDescription = parsedDesc
        )
    }

    private fun parseHttpProxy(trimmed: String, defaultName: String?): VLESSConfig? {
        val fragment = getFragment(trimmed)
        val stripped = stripFragment(trimmed)
        val uri = URI(stripped)
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null

        val userInfo = uri.rawUserInfo?.urlDecode() ?: ""
        val colonIdx = userInfo.indexOf(':')
        val username = if (colonIdx > 0) userInfo.substring(0, colonIdx) else userInfo
        val password = if (colonIdx > 0) userInfo.substring(colonIdx + 1) else null

        val httpHostPort = fragment ?: "$host:$port"
        val (name, descStr) = splitHostAndDescription(httpHostPort)

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = host,
            port = port,
            protocol = ProxyProtocol.HTTP,
            uuid = username,
            password = password,
            network = "tcp",
            security = "none",
            subscriptionId = defaultName,
            customDescription = descStr
        )
    }

    /**
     * The private key travels in the user info and the peer settings in the query. The query is
     * read with parseQuery, so values stay percent-encoded until each field decodes its own.
     */
    private fun parseWireGuardUri(trimmed: String, defaultName: String?): VLESSConfig? {
        val fragment = getFragment(trimmed)
        val stripped = stripFragment(trimmed)
        val uri = URI(stripped.replace("wg://", "wireguard://"))
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null

        // A link without user info still parses, with an empty private key.
        val privateKey = uri.rawUserInfo?.urlDecode() ?: ""

        val (name, parsedDesc) = splitHostAndDescription(fragment ?: "$host:$port")
        val params = parseQuery(uri.rawQuery ?: "")
        // Keys are matched case-insensitively, so "publicKey", "PublicKey" and "publickey" all
        // reach the same field. decodeServerDescription still gets the original map and looks up
        // the exact key "serverDescription".
        val paramsLower = params.mapKeys { it.key.lowercase() }
        // "psk" is accepted as another name for "presharedKey". Its later decoding swaps '+' for
        // %2B first, so a base64 key keeps its '+'; "reserved" is stored still encoded.
        val presharedKey = paramsLower["presharedkey"] ?: paramsLower["psk"]

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = host,
            port = port,
            protocol = ProxyProtocol.WIREGUARD,
            password = privateKey,
            publicKey = paramsLower["publickey"]?.urlDecodePlus(),
            wgAddress = paramsLower["address"]?.urlDecodePlus(),
            wgReserved = paramsLower["reserved"],
            wgMtu = paramsLower["mtu"]?.toIntOrNull(),
            wgPresharedKey = presharedKey?.takeIf { it.isNotEmpty() }?.let { it.replace("+", "%2B").urlDecode() },
            network = "tcp",
            security = "none",
            subscriptionId = defaultName,
            customDescription = parsedDesc ?: decodeServerDescription(params)
        )
    }

    private fun parseVmess(input: String, defaultName: String?): VLESSConfig? {
        val body = input.removePrefix("vmess://")
        // '@' is never part of a base64 alphabet, so its presence in the body selects the URI
        // form.
        if (body.contains("@")) {
            val fragment = getFragment(input)
            val uri = URI(stripFragment(input))
            val userInfo = uri.rawUserInfo ?: return null
            val host = uri.host ?: return null
            val port = uri.port
            if (port <= 0) return null

            val (name, parsedServerDesc) = splitHostAndDescription(fragment ?: "$host:$port")
            val params = decodeQueryValues(uri.rawQuery ?: "")
            val rawNetwork = params["type"] ?: "tcp"
            val effectiveNetwork = if (rawNetwork.equals("splithttp", ignoreCase = true)) "xhttp" else rawNetwork
            return VLESSConfig(
                id = UUID.randomUUID().toString(),
                name = name,
                address = host,
                port = port,
                protocol = ProxyProtocol.VMESS,
                uuid = userInfo,
                encryption = params["encryption"] ?: "auto",
                alterId = params["aid"]?.toIntOrNull() ?: 0,
                network = effectiveNetwork,
                security = params["security"] ?: "none",
                sni = params["sni"]?.takeIf { it.isNotEmpty() } ?: host,
                allowInsecure = params["allowInsecure"] == "1" || params["allowInsecure"] == "true",
                fingerprint = params["fp"],
                path = params["path"],
                host = params["host"],
                serviceName = params["serviceName"],
                authority = params["authority"],
                alpn = UrlParams.parseAlpnParam(uri.rawQuery),
                headerType = params["headerType"],
                xhttpMode = params["mode"],
                xhttpExtra = params["extra"],
                sit = params["sit"]?.toIntOrNull(),
                sil = params["sil"]?.toIntOrNull(),
                kcpSeed = params["seed"],
                mtu = params["mtu"]?.toIntOrNull(),
                tti = params["tti"]?.toIntOrNull(),
                quicSecurity = params["quicSecurity"],
                quicKey = params["key"],
                fragmentPackets = params["fragmentPackets"],
                fragmentLength = params["fragmentLength"],
                fragmentInterval = params["fragmentInterval"],
                subscriptionId = defaultName,
                customDescription = parsedServerDesc ?: decodeServerDescription(params)
            )
        }

        // Standard base64 is tried first, then the URL-safe alphabet; if both fail the link is
        // rejected with null.
        val payload = try {
            String(Base64.getDecoder().decode(body.trim()), Charsets.UTF_8)
        } catch (_: Exception) {
            try {
                String(Base64.getUrlDecoder().decode(body.trim()), Charsets.UTF_8)
            } catch (_: Exception) {
                return null
            }
        }
        // A payload that is not a JSON object throws here and becomes null in parseConfig. "add",
        // a positive "port" and a non-empty "id" are required.
        val json = JSONObject(payload)
        val host = json.optString("add").takeIf { it.isNotEmpty() } ?: return null
        val port = json.optInt("port", 0).takeIf { it > 0 } ?: return null
        val id = json.optString("id").takeIf { it.isNotEmpty() } ?: return null

        // The name falls back to "host:port" only when "ps" is absent. security is "tls" only for
        // the exact "tls" value. alpn is split on commas, and a header type of "none" is stored as
        // null. The description comes from meta.serverDescription as plain text.
        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = json.optString("ps", "$host:$port"),
            address = host,
            port = port,
            protocol = ProxyProtocol.VMESS,
            uuid = id,
            encryption = json.optString("scy", "auto"),
            alterId = json.optInt("aid", 0),
            network = json.optString("net", "tcp"),
            security = if (json.optString("tls", "none") == "tls") "tls" else "none",
            sni = json.optString("sni").let { if (it.isNotEmpty()) it else null },
            fingerprint = json.optString("fp").let { if (it.isNotEmpty()) it else null },
            path = json.optString("path").let { if (it.isNotEmpty()) it else null },
            host = json.optString("host").let { if (it.isNotEmpty()) it else null },
            alpn = json.optString("alpn").let { if (it.isNotEmpty()) it else null }?.split(","),
            headerType = json.optString("type").let { if (it.isNotEmpty() && it != "none") it else null },
            subscriptionId = defaultName,
            customDescription = json.optJSONObject("meta")?.optString("serverDescription")
                ?.let { if (it.isNotEmpty()) it else null }
        )
    }

    /**
     * SIP002 links are tried first and the legacy all-base64 form second. The fragment name and
     * description are worked out once and used by both.
     */
    private fun parseShadowsocks(input: String, defaultName: String?): VLESSConfig? {
        val fragment = getFragment(input)
        val uri = URI(stripFragment(input))
        // With no fragment the name is empty; each form then falls back to "host:port" on its own.
        val (name, serverDesc) = splitHostAndDescription(fragment ?: "")

        // SIP002 form: ss://base64(method:password)@host:port or ss://method:password@host:port
        if (uri.host != null && uri.rawUserInfo != null) {
            val userInfo = uri.rawUserInfo ?: return null
            var isPlainUserInfo = false
            // User info is tried as standard base64, then URL-safe base64, and only then as plain
            // "method:password" text. isPlainUserInfo records which way it went, because only
            // plain text needs percent-decoding.
            val decoded = try {
                String(Base64.getDecoder().decode(userInfo), Charsets.UTF_8)
            } catch (_: Exception) {
                try {
                    String(Base64.getUrlDecoder().decode(userInfo), Charsets.UTF_8)
                } catch (_: Exception) {
                    isPlainUserInfo = true
                    userInfo
                }
            }
            val parts = decoded.split(":")
            // Decoded user info without a colon does not return; control falls through to the
            // legacy parse below.
            if (parts.size >= 2) {
                // Plain user info is percent-decoded per part, keeping '+'. "aes-256-gcm:p%40ss"
                // gives method "aes-256-gcm" and password "p@ss". Colons after the first are put
                // back into the password.
                val method = if (isPlainUserInfo) parts[0].urlDecodePlus() else parts[0]
                val password = if (isPlainUserInfo) {
                    parts.drop(1).joinToString(":") { it.urlDecodePlus() }
                } else {
                    parts.drop(1).joinToString(":")
                }
                // address comes from uri.host, which the check above made non-null. The port is
                // taken as URI reports it.
                return VLESSConfig(
                    id = UUID.randomUUID().toString(),
                    name = name.ifEmpty { "${uri.host}:${uri.port}" },
                    address = uri.host!!,
                    port = uri.port,
                    protocol = ProxyProtocol.SHADOWSOCKS,
                    password = password,
                    method = method,
                    security = "none",
                    subscriptionId = defaultName,
                    customDescription = serverDesc
                )
            }
        }

        // legacy form: ss://base64(method:password@host:port)
        val encoded = input.removePrefix("ss://").substringBefore("#")
        val decoded = try {
            String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        } catch (_: Exception) {
            try {
                String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
            } catch (_: Exception) {
                return null
            }
        }
        val atIndex = decoded.lastIndexOf("@")
        if (atIndex == -1) return null
        val credentials = decoded.substring(0, atIndex)
        val hostPart = decoded.substring(atIndex + 1)
        val methodEnd = credentials.indexOf(":")
        if (methodEnd == -1) return null
        val method = credentials.substring(0, methodEnd)
        val password = credentials.substring(methodEnd + 1)
        // The port follows the last ':' of the host part. A missing colon or a non-numeric port
        // rejects the link.
        val portIndex = hostPart.lastIndexOf(":")
        if (portIndex == -1) return null
        val host = hostPart.substring(0, portIndex)
        val port = hostPart.substring(portIndex + 1).toIntOrNull() ?: return null

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name.ifEmpty { "$host:$port" },
            address = host,
            port = port,
            protocol = ProxyProtocol.SHADOWSOCKS,
            password = password,
            method = method,
            security = "none",
            subscriptionId = defaultName,
            customDescription = serverDesc
        )
    }

    /**
     * Returns the decoded config text and an optional name, or null. The scheme is matched without
     * regard to case, and its exact length is cut off.
     */
    private fun parseAmneziaWgUri(input: String): Pair<String, String?>? = try {
        val body = input.substring((if (input.startsWith("amneziawg://", ignoreCase = true)) "amneziawg://" else "awg://").length)
        val name = body.substringAfter('#', "").takeIf { it.isNotEmpty() }?.urlDecode()
        // The body is URL-safe base64; '-' and '_' are mapped to the standard alphabet before
        // decoding.
        val normalized = body.substringBefore('#').replace('-', '+').replace('_', '/')
        // Pads to a multiple of four. A 10-character body gets (4 - 10 % 4) % 4 = 2 '='
        // characters, and a 12-character body gets none.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        val decoded = String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
        // Blank decoded text counts as failure, the same as a decode exception.
        if (decoded.isBlank()) null else decoded to name
    } catch (_: Exception) {
        null
    }

    /**
     * Takes a WireGuard config to be AmneziaWG when at least one line sets one of the keys in the
     * regex below.
     */
    fun isAmneziaWgConfig(input: String): Boolean {
        if (!isWireGuardConfig(input)) return false
        // Matches a key name at the start of a line, after optional spaces and before '='. Case is
        // ignored, so "Jc = 4" counts. A key that only appears inside a value does not count.
        val amneziaKey = Regex("^\\s*(jc|jmin|jmax|s[1-4]|h[1-4]|i[1-5]|itime)\\s*=", RegexOption.IGNORE_CASE)
        return input.lineSequence().any { amneziaKey.containsMatchIn(it) }
    }

    /**
     * Reads INI-style WireGuard text and builds a config from the [Interface] values and the
     * [Peer] values. Returns null unless a private key, a peer public key and an endpoint with a
     * non-empty host are all present.
     */
    internal fun parseWireGuard(config: String, defaultName: String?): VLESSConfig? {
        val interfaceValues = LinkedHashMap<String, String>()
        val peerValues = LinkedHashMap<String, String>()
        var name: String? = null
        var section = ""
        // Blank lines are skipped. A line that starts with '#' can only give the name, and only
        // the first such "Name =" comment is used.
        for (line in config.lineSequence()) {
            val trimmedLine = line.trim()
            if (trimmedLine.isEmpty()) continue
            if (trimmedLine.startsWith("#")) {
                // a "# Name = ..." comment supplies the display name
                if (name == null) {
                    val comment = trimmedLine.removePrefix("#").trim()
                    val eq = comment.indexOf('=')
                    if (eq > 0 && comment.substring(0, eq).trim().equals("name", ignoreCase = true)) {
                        val value = comment.substring(eq + 1).trim()
                        if (value.isNotEmpty()) name = value
                    }
                }
                continue
            }
            // Section headers are lowercased with their brackets, so "[Interface]" and
            // "[INTERFACE]" both match "[interface]". Key-value lines before any header are
            // ignored.
            if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                section = trimmedLine.lowercase()
                continue
            }
            // Keys are lowercased. A line with no '=' or with '=' at index 0 is ignored. In
            // [Interface], a later duplicate key overwrites an earlier one; in [Peer], the first
            // value for a key is kept.
            val eq = trimmedLine.indexOf('=')
            if (eq > 0) {
                val key = trimmedLine.substring(0, eq).trim().lowercase()
                val value = trimmedLine.substring(eq + 1).trim()
                if (section == "[interface]") {
                    interfaceValues[key] = value
                    continue
                }
                // only the first peer is used
                if (section == "[peer]" && peerValues[key] == null) {
                    peerValues[key] = value
                }
            }
        }

        // Empty values count as missing, so "PrivateKey =" with nothing after it rejects the
        // config.
        val privateKey = interfaceValues["privatekey"]?.takeIf { it.isNotEmpty() } ?: return null
        val publicKey = peerValues["publickey"]?.takeIf { it.isNotEmpty() } ?: return null
        val endpoint = peerValues["endpoint"]?.takeIf { it.isNotEmpty() } ?: return null
        // Endpoints without a usable port get 51820 from parseEndpoint.
        val (host, port) = parseEndpoint(endpoint)
        if (host.isEmpty()) return null

        // Without a "# Name =" comment the name is "host:port". Peer AllowedIPs and
        // PersistentKeepalive, and interface DNS, are kept only when present and non-empty.
        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name ?: "$host:$port",
            address = host,
            port = port,
            protocol = ProxyProtocol.WIREGUARD,
            password = privateKey,
            network = "tcp",
            security = "none",
            publicKey = publicKey,
            wgAddress = interfaceValues["address"]?.takeIf { it.isNotEmpty() },
            wgMtu = interfaceValues["mtu"]?.toIntOrNull(),
            wgPresharedKey = peerValues["presharedkey"]?.takeIf { it.isNotEmpty() },
            wgAllowedIPs = peerValues["allowedips"]?.takeIf { it.isNotEmpty() },
            wgPersistentKeepalive = peerValues["persistentkeepalive"]?.toIntOrNull(),
            wgDns = interfaceValues["dns"]?.takeIf { it.isNotEmpty() },
            subscriptionId = defaultName
        )
    }

    /**
     * Returns every config found in a JSON subscription body. Input that starts with neither '['
     * nor '{' gives an empty list, and so does a body that fails before any entry is added. Errors
     * inside the array are caught per entry.
     */
    fun parseConfigs(input: String, defaultName: String?): List<VLESSConfig> {
        val results = mutableListOf<VLESSConfig>()
        try {
            val trimmed = input.trim()
            // Each array element is classified on its own, in the same order the object branch
            // uses below: AmneziaWG server list, full Xray config, bare outbounds list, then a
            // single flat server entry.
            if (trimmed.startsWith("[")) {
                val array = JSONArray(trimmed)
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    // The try sits inside the loop, so one malformed element is skipped while the
                    // rest still parse.
                    try {
                        // A "type" of "amneziawg" in any letter case only counts together with a
                        // "servers" array.
                        if (obj.optString("type").equals("amneziawg", ignoreCase = true) && obj.has("servers")) {
                            results.addAll(parseAmneziaServers(obj, defaultName))
                            continue
                        }
                        // The element's own JSON text, not the whole array, is kept as its full
                        // config.
                        if (isXrayConfig(obj)) {
                            results.addAll(parseXrayFullConfig(obj, obj.toString(), defaultName))
                            continue
                        }
                        // Unlike the full-config case, every supported outbound becomes its own
                        // config. Each is renamed to the element's "remarks" when that is
                        // non-empty and takes meta.serverDescription when present.
                        if (obj.has("outbounds")) {
                            val remarks = obj.optString("remarks", "")
                            val metaObj = obj.optJSONObject("meta")
                            val jsonServerDesc = metaObj?.optString("serverDescription")

                            val outbounds = obj.optJSONArray("outbounds")
                            if (outbounds != null) {
                                for (j in 0 until outbounds.length()) {
                                    val outbound = outbounds.optJSONObject(j) ?: continue
                                    val protocol = outbound.optString("protocol", "")
                                    // Only outbounds whose protocol is in this list are tried;
                                    // routing outbounds such as freedom or blackhole are left out.
                                    if (protocol in listOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "hysteria2", "socks", "http", "wireguard")) {
                                        val config = parseXrayOutbound(outbound, defaultName)
                                        if (config != null) {
                                            results.add(config.copy(
                                                name = remarks.ifEmpty { config.name },
                                                customDescription = jsonServerDesc ?: config.customDescription
                                            ))
                                        }
                                    }
                                }
                            }
                        } else {
                            // An element with no outbounds is read as a flat server record by
                            // parseOutbound.
                            val config = parseOutbound(obj, defaultName)
                            if (config != null) results.add(config)
                        }
                    } catch (e: Exception) {
                        // entries that fail to parse are skipped
                    }
                }
                return results
            }
            // A single object is tried in the same order as an array element. Here the full Xray
            // case keeps the untrimmed input text as its raw JSON.
            if (trimmed.startsWith("{")) {
                val obj = JSONObject(trimmed)
                if (obj.optString("type").equals("amneziawg", ignoreCase = true) && obj.has("servers")) {
                    return parseAmneziaServers(obj, defaultName)
                }
                if (isXrayConfig(obj)) return parseXrayFullConfig(obj, input, defaultName)
                // In this branch the outbounds keep their tag-based names; remarks and meta are
                // not applied.
                if (obj.has("outbounds")) {
                    val outbounds = obj.getJSONArray("outbounds")
                    for (i in 0 until outbounds.length()) {
                        val outbound = outbounds.optJSONObject(i) ?: continue
                        val protocol = outbound.optString("protocol", "")
                        if (protocol in listOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "hysteria2", "socks", "http", "wireguard")) {
                            parseXrayOutbound(outbound, defaultName)?.let { results.add(it) }
                        }
                    }
                    return results
                }
                // A "servers" array that is not an AmneziaWG list is read as flat server records.
                if (obj.has("servers")) {
                    val array = obj.getJSONArray("servers")
                    for (i in 0 until array.length()) {
                        val server = array.optJSONObject(i) ?: continue
                        parseOutbound(server, defaultName)?.let { results.add(it) }
                    }
                    return results
                }
                // As a last resort the object itself is read as one flat server record.
                parseOutbound(obj, defaultName)?.let { results.add(it) }
            }
        } catch (e: Exception) {
            // Any exception ends parsing, but configs already added to results are still returned.
            System.err.println("ConfigParser: Failed to parse JSON content: ${e.message}")
        }
        return results
    }

    /**
     * Both keys must be present. Their values are not checked.
     */
    private fun isXrayConfig(obj: JSONObject): Boolean = obj.has("inbounds") && obj.has("outbounds")

    /**
     * Returns at most one config: the first supported outbound that parses. It carries the remarks
     * as name, the meta description and the full raw JSON. Any exception, such as a non-object
     * entry in outbounds, gives an empty list.
     */
    private fun parseXrayFullConfig(obj: JSONObject, raw: String, defaultName: String?): List<VLESSConfig> = try {
        val remarks = obj.optString("remarks", "")
        val metaObj = obj.optJSONObject("meta")
        val jsonServerDesc = metaObj?.optString("serverDescription")
        val outbounds = obj.optJSONArray("outbounds") ?: return emptyList()
        var proxyConfig: VLESSConfig? = null
        for (i in 0 until outbounds.length()) {
            val o = outbounds.getJSONObject(i)
            val protocol = o.optString("protocol", "")
            // Routing outbounds are skipped before the protocol allow-list check.
            if (protocol in listOf("loopback", "freedom", "blackhole", "dns")) continue
            if (protocol in listOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "hysteria2", "socks", "http", "wireguard")) {
                val parsed = parseXrayOutbound(o, defaultName)
                if (parsed != null) proxyConfig = parsed
                // The loop stops at the first outbound that parses. An outbound that returns null
                // does not stop it, and the next one is tried.
                if (proxyConfig != null) break
            }
        }
        // A config with no usable proxy outbound gives an empty list rather than a placeholder
        // entry.
        val config = proxyConfig ?: return emptyList()
        listOf(config.copy(
            name = remarks.ifEmpty { config.name },
            customDescription = jsonServerDesc ?: config.customDescription,
            fullConfigJson = raw
        ))
    } catch (e: Exception) {
        System.err.println("ConfigParser: Failed to parse full xray config: ${e.message}")
        emptyList()
    }

    /**
     * Decodes each server's "config" string and hands it to Logger.parseAmneziaWg together with
     * the server's "name". Servers whose config is blank, fails to decode or fails to parse are
     * skipped.
     */
    private fun parseAmneziaServers(obj: JSONObject, defaultName: String?): List<VLESSConfig> {
        val results = mutableListOf<VLESSConfig>()
        val servers = obj.optJSONArray("servers") ?: return results
        for (i in 0 until servers.length()) {
            val server = servers.optJSONObject(i) ?: continue
            val encoded = server.optString("config", "")
            if (encoded.isBlank()) continue
            // "config" holds unpadded URL-safe base64
            val decoded = runCatching {
                val normalized = encoded.replace('-', '+').replace('_', '/')
                val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
                String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
            }.getOrNull() ?: continue
            // An empty "name" is passed as null rather than as an empty string.
            runCatching {
                val serverName = server.optString("name")
                Logger.parseAmneziaWg(decoded, if (serverName.isNotEmpty()) serverName else null, defaultName)
            }.getOrNull()?.let { results.add(it) }
        }
        return results
    }

    /**
     * Reads a flat JSON server record, such as an entry of a "servers" array or a decoded VMess
     * share object, and sends it to a per-protocol builder. Any exception gives null.
     */
    private fun parseOutbound(obj: JSONObject, defaultName: String?): VLESSConfig? { return try {
        // The address is the first non-empty one of "add", "server", "address" and "host", checked
        // in that order.
        val address = obj.optString("add", "").ifEmpty {
            obj.optString("server", "").ifEmpty {
                obj.optString("address", "").ifEmpty {
                    obj.optString("host", "")
                }
            }
        }
        if (address.isEmpty()) return null

        // The string form of "port" is used only when optInt yields 0 or less. A record with no
        // port or a non-numeric one is rejected.
        val port = obj.optInt("port", 0).takeIf { it > 0 }
            ?: obj.optString("port", "0").toIntOrNull()

        if (port == null || port <= 0) return null

        // "type" stands in when "protocol" is missing. A VMess share object whose "type" is a
        // header type such as "none" matches no case and goes through the else branch, so it is
        // still parsed as VMess.
        val protocol = obj.optString("protocol", "").ifEmpty { obj.optString("type", "") }

        when (protocol.lowercase()) {
            "vless" -> parseVlessJson(obj, address, port, defaultName)
            "vmess" -> parseVmessOutbound(obj, address, port, defaultName)
            "trojan" -> parseTrojanJson(obj, address, port, defaultName)
            "shadowsocks", "ss" -> parseShadowsocksJson(obj, address, port, defaultName)
            else -> parseVmessOutbound(obj, address, port, defaultName)
        }
    } catch (e: Exception) { null } }

    /**
     * The name is taken from "ps", then "name", then "address:port". The method is taken from
     * "method", then "cipher", then "aes-256-gcm" as default. A missing password becomes an empty
     * string.
     */
    private fun parseShadowsocksJson(obj: JSONObject, address: String, port: Int, defaultName: String?): VLESSConfig {
        var name = obj.optString("ps", "")
        if (name.isEmpty()) name = obj.optString("name", "$address:$port")
        var method = obj.optString("method", "")
        if (method.isEmpty()) method = obj.optString("cipher", "aes-256-gcm")
        val password = obj.optString("password", "")
        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = address,
            port = port,
            protocol = ProxyProtocol.SHADOWSOCKS,
            password = password,
            method = method,
            security = "none",
            subscriptionId = defaultName
        )
    }

    /**
     * "id" stands in when "password" is missing or empty. security is always "tls", whatever the
     * record says.
     */
    private fun parseTrojanJson(obj: JSONObject, address: String, port: Int, defaultName: String?): VLESSConfig {
        var name = obj.optString("ps", "")
        if (name.isEmpty()) name = obj.optString("name", "$address:$port")
        var password = obj.optString("password", "")
        if (password.isEmpty()) password = obj.optString("id", "")
        // optString with a fallback returns the fallback only when the key is absent. So "network"
        // is consulted only when "net" is present but empty.
        var network = obj.optString("net", "tcp")
        if (network.isEmpty()) network = obj.optString("network", "tcp")
        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = address,
            port = port,
            protocol = ProxyProtocol.TROJAN,
            password = password,
            network = network,
            security = "tls",
            sni = obj.optString("sni", address).let { if (it.isNotEmpty()) it else null },
            fingerprint = obj.optString("fp", "").let { if (it.isNotEmpty()) it else null },
            path = obj.optString("path", "").let { if (it.isNotEmpty()) it else null },
            host = obj.optString("host", "").let { if (it.isNotEmpty()) it else null },
            subscriptionId = defaultName
        )
    }

    /**
     * Builds a VLESS config from a flat record, taking the uuid from "id" and then "uuid".
     */
    private fun parseVlessJson(obj: JSONObject, address: String, port: Int, defaultName: String?): VLESSConfig {
        var name = obj.optString("ps", "")
        if (name.isEmpty()) name = obj.optString("name", "$address:$port")
        var uuid = obj.optString("id", "")
        if (uuid.isEmpty()) uuid = obj.optString("uuid", "")
        val encryption = obj.optString("encryption", "none")
        var network = obj.optString("net", "tcp")
        if (network.isEmpty()) network = obj.optString("network", "tcp")
        // Any "tls" value other than "tls" is passed through unchanged. "reality" stays "reality",
        // and a missing key gives "none".
        val security = if (obj.optString("tls", "none") == "tls") "tls" else obj.optString("tls", "none")

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = address,
            port = port,
            protocol = ProxyProtocol.VLESS,
            uuid = uuid,
            encryption = encryption,
            flow = obj.optString("flow", "").let { if (it.isNotEmpty()) it else null },
            network = network,
            security = security,
            sni = obj.optString("sni", "").let { if (it.isNotEmpty()) it else null },
            fingerprint = obj.optString("fp", "").let { if (it.isNotEmpty()) it else null },
            publicKey = obj.optString("pbk", "").let { if (it.isNotEmpty()) it else null },
            shortId = obj.optString("sid", "").let { if (it.isNotEmpty()) it else null },
            path = obj.optString("path", "").let { if (it.isNotEmpty()) it else null },
            host = obj.optString("host", "").let { if (it.isNotEmpty()) it else null },
            subscriptionId = defaultName
        )
    }

    /**
     * Also serves as the fallback for unknown protocol names in parseOutbound. Encryption is read
     * from "scy" with "auto" as default, and alterId from "aid" with 0 as default.
     */
    private fun parseVmessOutbound(obj: JSONObject, address: String, port: Int, defaultName: String?): VLESSConfig {
        var name = obj.optString("ps", "")
        if (name.isEmpty()) name = obj.optString("name", "$address:$port")
        var uuid = obj.optString("id", "")
        if (uuid.isEmpty()) uuid = obj.optString("uuid", "")
        val encryption = obj.optString("scy", "auto")
        val alterId = obj.optInt("aid", 0)
        var network = obj.optString("net", "tcp")
        if (network.isEmpty()) network = obj.optString("network", "tcp")
        // Unlike parseVlessJson, any "tls" value other than "tls" becomes "none".
        val security = if (obj.optString("tls", "none") == "tls") "tls" else "none"

        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = name,
            address = address,
            port = port,
            protocol = ProxyProtocol.VMESS,
            uuid = uuid,
            encryption = encryption,
            alterId = alterId,
            network = network,
            security = security,
            sni = obj.optString("sni", "").let { if (it.isNotEmpty()) it else null },
            fingerprint = obj.optString("fp", "").let { if (it.isNotEmpty()) it else null },
            path = obj.optString("path", "").let { if (it.isNotEmpty()) it else null },
            host = obj.optString("host", "").let { if (it.isNotEmpty()) it else null },
            headerType = obj.optString("type", "").let { if (it.isNotEmpty() && it != "none") it else null },
            subscriptionId = defaultName
        )
    }

    /**
     * Reads one Xray outbound object. The server comes from settings.vnext[0] for VLESS and VMess,
     * from settings.servers[0] for Shadowsocks, Trojan, HTTP and SOCKS, and otherwise from a flat
     * "settings" object. The name is the outbound "tag", or "proxy" when there is none.
     */
    private fun parseXrayOutbound(obj: JSONObject, defaultName: String?): VLESSConfig? {
        val protocol = obj.optString("protocol", "")
        val settings = obj.optJSONObject("settings") ?: return null
        val streamSettings = obj.optJSONObject("streamSettings")
        val tag = obj.optString("tag", "proxy")

        // Protocols outside these two groups, hysteria among them, get serverObj null and use the
        // flat-settings path below.
        val serverObj = when (protocol) {
            "vless", "vmess" -> settings.optJSONArray("vnext")?.optJSONObject(0)
            "shadowsocks", "trojan", "http", "socks" -> settings.optJSONArray("servers")?.optJSONObject(0)
            else -> null
        }

        val address: String
        val port: Int
        val user: JSONObject?

        if (serverObj != null) {
            address = serverObj.optString("address", "")
            port = serverObj.optInt("port", 0)
            user = serverObj.optJSONArray("users")?.optJSONObject(0)
        } else {
            // A flat settings object needs at least an "address" or a "port". Both are still
            // checked below for usable values.
            if (!settings.has("address") && !settings.has("port")) return null
            address = settings.optString("address", "")
            port = settings.optInt("port", 0)
            user = settings
        }

        // An empty address or a port of 0 or less rejects the outbound.
        if (address.isEmpty() || port <= 0) return null

        // "raw" is stored as "tcp". With no streamSettings, network is "tcp" and security is
        // "none".
        val network = streamSettings?.optString("network", "tcp")?.let { if (it == "raw") "tcp" else it } ?: "tcp"
        val security = streamSettings?.optString("security", "none")?.let { if (it.isEmpty()) "none" else it } ?: "none"
        // When there is no tlsSettings, the serverName and fingerprint are read from
        // realitySettings.
        val tlsSettings = streamSettings?.optJSONObject("tlsSettings") ?: streamSettings?.optJSONObject("realitySettings")
        val realitySettings = streamSettings?.optJSONObject("realitySettings")

        // Protocol names matching a ProxyProtocol entry, in any case, map to it; all hysteria
        // spellings map to HYSTERIA2, and unknown names fall back to VMESS. User fields come from
        // users[0], or from settings itself on the flat path.
        return VLESSConfig(
            id = UUID.randomUUID().toString(),
            name = tag,
            address = address,
            port = port,
            protocol = when (protocol.lowercase()) {
                "hysteria2", "hy2", "hysteria" -> ProxyProtocol.HYSTERIA2
                else -> ProxyProtocol.entries.find { it.name.equals(protocol, ignoreCase = true) } ?: ProxyProtocol.VMESS
            },
            uuid = user?.optString("id", "") ?: "",
            encryption = user?.optString("encryption", "none") ?: "none",
            flow = user?.optString("flow", ""),
            alterId = user?.optInt("alterId", 0) ?: 0,
            network = network,
            security = security,
            sni = tlsSettings?.optString("serverName"),
            fingerprint = tlsSettings?.optString("fingerprint"),
            password = if (protocol.lowercase() in listOf("hysteria", "hysteria2")) {
                // For hysteria, the auth string under streamSettings.hysteriaSettings is used, and
                // settings.password only when that object is missing.
                streamSettings?.optJSONObject("hysteriaSettings")?.optString("auth") ?: settings.optString("password")
            } else {
                // optString returns an empty string rather than null for a missing key. So each
                // later fallback is reached only when the object before it is itself null. A
                // Trojan server with no "users" array has user null and takes its password from
                // servers[0].
                user?.optString("password")
                    ?: serverObj?.optString("password")
                    ?: settings.optString("password")
            },
            method = serverObj?.optString("method") ?: settings.optString("method"),
            finalmask = if (protocol.lowercase() in listOf("hysteria", "hysteria2")) streamSettings?.optJSONObject("finalmask")?.toString() else null,
            publicKey = realitySettings?.optString("publicKey")?.takeIf { it.isNotEmpty() } ?: realitySettings?.optString("password"),
            shortId = realitySettings?.optString("shortId"),
            spiderX = realitySettings?.optString("spiderX"),
            alpn = tlsSettings?.optJSONArray("alpn")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            },
            subscriptionId = defaultName
        )
    }

    /**
     * Stateless helpers that the instance methods share.
     */
    companion object {
        /**
         * Makes isWireGuardConfig callable as a static method from Java.
         */
        @JvmStatic
        fun isWireGuardConfig(input: String): Boolean =
            input.lowercase().let { it.contains("[interface]") && it.contains("privatekey") }

        /**
         * Builds a single placeholder-style config from Xray JSON text, keeping the full text in
         * fullConfigJson. Only address, port, protocol, network and security are read from the
         * outbounds; uuid is left empty.
         */
        private fun parseXrayJson(json: String, defaultName: String?): VLESSConfig? = try {
            val root = JSONObject(json)
            val outbounds = root.optJSONArray("outbounds") ?: return null
            var protocolName: String? = null
            var address: String? = null
            var port: Int? = null
            var network = "tcp"
            var security = "none"
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                val protocol = outbound.optString("protocol").lowercase()
                // Outbounds with no protocol, or with a routing protocol, are skipped.
                if (protocol.isEmpty() || protocol in listOf("freedom", "blackhole", "dns", "loopback")) continue
                val settings = outbound.optJSONObject("settings") ?: continue
                // The server is the first entry of vnext or servers. Failing that, settings itself
                // is used if it has both "address" and "port".
                val servers = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers")
                val server = servers?.optJSONObject(0)
                    ?: if (settings.has("address") && settings.has("port")) settings else null
                if (server != null) {
                    address = server.optString("address").let { if (it.isNotEmpty()) it else null }
                    port = server.optInt("port", 0).takeIf { it > 0 }
                    protocolName = protocol
                    outbound.optJSONObject("streamSettings")?.let { stream ->
                        network = stream.optString("network", "tcp").ifEmpty { "tcp" }
                        security = stream.optString("security", "none").ifEmpty { "none" }
                    }
                    // Each candidate overwrites the values of the previous one, and the loop stops
                    // at the first outbound that has both an address and a positive port. If none
                    // qualifies, the last candidate's protocol and stream values remain.
                    if (address != null && port != null) break
                }
            }
            // When no outbound yields an address the entry still gets "xray" and port 443 as
            // placeholders; the raw JSON is kept in fullConfigJson either way.
            val host = address ?: "xray"
            val resolvedPort = port ?: 443
            // Protocol names not in this list, and the case where no outbound qualified, map to
            // VLESS.
            val protocol = when (protocolName) {
                "shadowsocks" -> ProxyProtocol.SHADOWSOCKS
                "wireguard" -> ProxyProtocol.WIREGUARD
                "trojan" -> ProxyProtocol.TROJAN
                "hysteria2" -> ProxyProtocol.HYSTERIA2
                "hysteria" -> ProxyProtocol.HYSTERIA2
                "vless" -> ProxyProtocol.VLESS
                "vmess" -> ProxyProtocol.VMESS
                else -> ProxyProtocol.VLESS
            }
            // The name is the root "remarks" or, failing that, "host:port". With no usable
            // outbound that is "xray:443".
            val name = root.optString("remarks").let { if (it.isNotEmpty()) it else null } ?: "$host:$resolvedPort"
            VLESSConfig(
                id = UUID.randomUUID().toString(),
                name = name,
                address = host,
                port = resolvedPort,
                protocol = protocol,
                uuid = "",
                network = network,
                security = security,
                subscriptionId = defaultName,
                fullConfigJson = json
            )
        } catch (e: Exception) {
            // Logs and returns null, so parseOtherScheme and then parseConfig also yield null.
            System.err.println("ConfigParser: Failed to parse xray JSON: ${e.message}")
            null
        }

        // 51820 is the default WireGuard port
        private fun parseEndpoint(endpoint: String): Pair<String, Int> {
            // "[2001:db8::1]:51821" gives ("2001:db8::1", 51821), and "server.test:9000" gives
            // ("server.test", 9000). A missing or non-numeric port gives 51820, and in the
            // unbracketed case the whole text is kept as host, so "server.test:abc" stays as it
            // is.
            val value = endpoint.trim()
            if (value.startsWith("[")) {
                val closing = value.indexOf(']')
                if (closing > 0) {
                    val host = value.substring(1, closing)
                    val rest = value.substring(closing + 1)
                    if (rest.startsWith(":")) {
                        return host to (rest.substring(1).toIntOrNull() ?: 51820)
                    }
                    return host to 51820
                }
                // An opening bracket with no closing one keeps the whole text, bracket included,
                // as host.
                return value to 51820
            }
            val colon = value.lastIndexOf(':')
            if (colon > 0) {
                val parsedPort = value.substring(colon + 1).toIntOrNull()
                if (parsedPort != null) {
                    return value.substring(0, colon) to parsedPort
                }
            }
            return value to 51820
        }

        /**
         * Reads the exact, case-sensitive key "serverDescription" and decodes it as standard, then
         * URL-safe, base64. Returns null when the key is missing or neither decode works.
         */
        private fun decodeServerDescription(params: Map<String, String>): String? {
            val encoded = params["serverDescription"] ?: return null
            return try {
                String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
            } catch (_: Exception) {
                try {
                    String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
                } catch (_: Exception) {
                    null
                }
            }
        }

        /**
         * Everything after the first '#' is the fragment. An empty fragment, as in "link#", gives
         * null, so callers fall back to "host:port".
         */
        private fun getFragment(input: String): String? {
            val idx = input.indexOf('#')
            return if (idx >= 0 && idx < input.length - 1) input.substring(idx + 1) else null
        }

        /**
         * Also cuts at the first '#', so a '#' inside the query also ends the link here.
         */
        private fun stripFragment(input: String): String {
            val idx = input.indexOf('#')
            return if (idx >= 0) input.substring(0, idx) else input
        }

        /**
         * A malformed escape such as a trailing "100%" makes URLDecoder throw; the input is then
         * returned undecoded.
         */
        private fun String.urlDecode(): String = try {
            URLDecoder.decode(this, "UTF-8")
        } catch (_: Exception) { this }

        // keeps a literal '+' (common in base64 keys) instead of turning it into a space
        private fun String.urlDecodePlus(): String = try {
            // "ab+c%3D" is decoded to "ab+c=", where plain urlDecode would give "ab c=".
            URLDecoder.decode(this.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) { this }

        /**
         * Splits on '&' and then on the first '='. Values stay percent-encoded, and pairs with an
         * empty value or no '=' are dropped. For "a=1&b=&c" the result is {a=1}; with duplicate
         * keys, toMap keeps the last one.
         */
        private fun parseQuery(query: String): Map<String, String> {
            if (query.isBlank()) return emptyMap()
            return query.split("&").mapNotNull { param ->
                val parts = param.split("=", limit = 2)
                when {
                    parts.size == 2 && parts[1].isNotEmpty() -> parts[0] to parts[1]
                    parts.size == 2 -> parts[0] to ""
                    parts.size == 1 && param.contains("=") -> parts[0] to ""
                    else -> null
                }
            }.filter { it.second.isNotEmpty() }.toMap()
        }

        /**
         * Only values are decoded; keys stay as they appear in the link.
         */
        private fun decodeQueryValues(query: String): Map<String, String> = parseQuery(query).mapValues { entry ->
            UrlParams.urlDecode(entry.value)
        }

        private fun decodeVmessPayload(input: String): String? {
            // skip the 6-character "vpn://" scheme
            val encoded = input.substring(6).substringBefore("#")
            // Bodies longer than 2 MiB of text are rejected before any decoding.
            if (encoded.length > 2 * 1024 * 1024) return null
            val normalized = encoded.trim().replace('-', '+').replace('_', '/')
            // The URL-safe alphabet is mapped to the standard one, and only a base64 format error
            // is caught here.
            val bytes = try { Base64.getDecoder().decode(normalized) } catch (_: IllegalArgumentException) { return null }
            if (bytes.isEmpty()) return null

            // a 4-byte big-endian length followed by a zlib stream
            val isZlib = bytes.size > 6 && bytes[4] == 0x78.toByte()
            if (isZlib) {
                // ByteBuffer reads big-endian by default, which matches the length prefix. A
                // declared size outside 1 to 1 MiB rejects the payload.
                val declaredSize = ByteBuffer.wrap(bytes, 0, 4).int
                if (declaredSize <= 0 || declaredSize > 1024 * 1024) return null

                // end() in the finally block frees the Inflater's native resources on every path
                // out of the block, early returns included.
                val decompressor = Inflater()
                return try {
                    decompressor.setInput(bytes, 4, bytes.size - 4)
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8 * 1024)
                    // Inflation runs in 8 KiB steps until the stream reports its end.
                    while (!decompressor.finished()) {
                        val count = decompressor.inflate(buffer)
                        // A zero-byte step before the end means the stream needs more input or a
                        // dictionary, so the payload is rejected rather than looping forever.
                        if (count == 0) return null
                        // Output may never grow past the declared size. With a declared 300 bytes,
                        // a step that would reach 301 stops decoding with null.
                        if (output.size() + count > declaredSize) return null
                        output.write(buffer, 0, count)
                    }
                    // The inflated length must match the prefix exactly. A stream that ends short,
                    // for example at 299 of 300 bytes, is rejected.
                    if (output.size() != declaredSize) null else output.toString("UTF-8")
                } catch (_: DataFormatException) {
                    null
                } finally {
                    decompressor.end()
                }
            }

            // Without the zlib marker, the decoded bytes are taken as UTF-8 config text.
            return String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() }
        }

        /**
         * Splits a fragment or fallback "host:port" into a URL-decoded name and an optional
         * description. The description comes from a serverDescription parameter after '?' or '&'
         * and is decoded from base64.
         */
        private fun splitHostAndDescription(input: String): Pair<String, String?> {
            val qIdx = input.indexOf('?')
            val dIdx = input.indexOf("&serverDescription=", ignoreCase = true)
            // A '?' takes precedence. Without one, "&serverDescription=" (any case) starts the
            // query, so "Home&serverDescription=X" gives name "Home".
            val idx = if (qIdx >= 0) qIdx else if (dIdx >= 0) dIdx else -1
            if (idx == -1) return Pair(input.urlDecode(), null)
            val hostPort = input.substring(0, idx).urlDecode()
            // The leading '?' or '&' is removed so parseQuery sees "serverDescription=...". The
            // value is read with the exact-case key, and a value that fails to decode gives a null
            // description.
            val rawQuery = input.substring(idx).let { if (it.startsWith("?") || it.startsWith("&")) it.substring(1) else it }
            val params = parseQuery(rawQuery)
            val desc = params["serverDescription"]?.let { decodeBase64Description(it) }
            return Pair(hostPort, desc)
        }

        /**
         * Same two-alphabet base64 attempt as decodeServerDescription, applied to a value already
         * taken out of the fragment.
         */
        private fun decodeBase64Description(encoded: String): String? = try {
            String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        } catch (_: Exception) {
            try { String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8) } catch (_: Exception) { null }
        }
    }
}
