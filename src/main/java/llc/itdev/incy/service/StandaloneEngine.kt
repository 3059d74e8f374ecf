/*
 * Runs a standalone VPN session for SSTP, OpenConnect or AmneziaWG over a TUN device. start
 * creates the device, opens its descriptor, hands it to the matching IncyCore client and then
 * applies address, DNS and routes; when a step fails, it calls stop to unwind what is recorded.
 * The three volatile fields carry session state between start, stop and getStats, so stop undoes
 * only what they still record and getStats queries only the active protocol. start reports results
 * as strings: null on success, otherwise a message, and core calls signal failure with an "error:"
 * prefix. runOpenConnectAuth loops, asking the caller for form fields until the core returns a
 * token.
 */
package llc.itdev.incy.service

import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.TunnelService
import org.json.JSONObject

/**
 * Brings up/tears down SSTP, OpenConnect and AmneziaWG in standalone mode.
 *
 * It sets up the shared TUN interface, starts the chosen [IncyCore] client on the TUN fd
 * and then applies the interface address, DNS servers and routes.
 *
 * Every blocking native call runs on [Dispatchers.IO] (never the main thread).
 */
object StandaloneEngine {

    /**
     * Selects which core client stop and getStats talk to; stop clears it only after that client
     * stopped without error, so a failed stop can be retried.
     */
    @Volatile private var activeProtocol: ProxyProtocol? = null
    /** TUN interface set up for the current session; torn down by [stop]. */
    @Volatile private var pendingSession: String? = null

    /** TUN file descriptor handed to the core, -1 when closed. */
    @Volatile private var tunFd: Int = -1

    /**
     * Returns null on success or a readable error message; each failure from the descriptor open
     * onward calls stop first, so no device, descriptor or core client is left recorded.
     */
    suspend fun start(
        config: VLESSConfig,
        otpCode: String
    ): String? = withContext(Dispatchers.IO) {
        // The core library is loaded before the first native call.
        if (!IncyCore.init()) return@withContext "Failed to load incycore native library"
        val sessionName = TunnelService.TUN_DEVICE
        // The uid becomes the TUN owner passed to standaloneUp; a negative value means it could
        // not be determined.
        val uid = LinuxTun.currentUid()
        if (uid < 0) return@withContext "Не удалось определить uid для TUN"
        // Creates the device with MTU 1400; on a failure result nothing has been recorded yet, so
        // there is nothing for stop to undo.
        XrayHelper.standaloneUp(
            name = sessionName,
            ownerUid = uid,
            mtu = 1400,
        ).exceptionOrNull()?.let { error ->
            return@withContext "TUN: ${error.message}"
        }
        // Recorded before opening, so the stop at the next failure also removes the device.
        pendingSession = sessionName
        val fd = LinuxTun.openTun(sessionName)
        if (fd < 0) {
            stop()
            return@withContext "Не удалось открыть TUN $sessionName"
        }
        pendingSession = sessionName
        tunFd = fd

        val protocol = config.protocol
        // Set before the core starts, so stop calls the matching stop function even if the start
        // call fails part-way.
        activeProtocol = protocol

        // Bring the core up first; a config/auth failure here is reported to the caller.
        val startErr: String? = try {
            // Each start call returns either an "error:"-prefixed message or, for SSTP and
            // OpenConnect, a JSON string that configureTunFromJson reads; an unsupported protocol
            // and thrown exceptions are mapped into the same prefix.
            when (protocol) {
                ProxyProtocol.SSTP -> IncyCore.startSSTP(fd, buildSstpConfigJson(config))
                // An empty otpCode selects the plain start; otherwise the code is passed as an
                // extra argument.
                ProxyProtocol.OPENCONNECT -> if (otpCode.isEmpty()) {
                    IncyCore.startOpenConnect(fd, buildOpenConnectConfigJson(config))
                } else {
                    IncyCore.startOpenConnectWithToken(fd, buildOpenConnectConfigJson(config), otpCode)
                }
                // Endpoint hostnames are resolved before the text reaches the core, while the
                // unresolved text is what parseAmneziaConf reads for interface settings below.
                ProxyProtocol.AMNEZIAWG -> IncyCore.startAmneziaWG(fd, resolveEndpoints(config.amneziaConfText.orEmpty()))
                else -> "error: unsupported standalone protocol"
            }
        } catch (error: Exception) {
            "error: ${error.message}"
        }
        // Only the prefix marks failure; null or any other string counts as started. Example:
        // "error: bad password" is returned as "bad password".
        if (startErr != null && startErr.startsWith("error:")) {
            stop()
            return@withContext startErr.removePrefix("error:").trim()
        }

        // Exceptions from network setup, including toIpv4Routes rejecting every route, are
        // reported with a "network:" prefix.
        val configErr = try {
            if (protocol == ProxyProtocol.AMNEZIAWG) {
                parseAmneziaConf(sessionName, config.amneziaConfText.orEmpty())
            } else {
                // startErr is the core's JSON here; a null result becomes an empty string, which
                // parses to an empty object and ends in the missing-address message.
                configureTunFromJson(sessionName, protocol, startErr.orEmpty(), config)
            }
        } catch (error: Exception) {
            "network: ${error.message}"
        }
        if (configErr != null) {
            stop()
            return@withContext configErr
        }

        AppLogger.info("StandaloneEngine", "${protocol.displayName} connected on $sessionName (fd=$fd)")
        null
    }

    /**
     * Tears down in reverse order of start: core client, descriptor, then device. Each stage is
     * attempted even if an earlier one failed, and the failures are raised together at the end.
     */
    suspend fun stop() = withContext(Dispatchers.IO) {
        val teardownErrors = mutableListOf<Throwable>()
        try {
            // A non-blank string from a core stop call counts as failure and is turned into an
            // exception to collect.
            when (activeProtocol) {
                ProxyProtocol.SSTP -> {
                    val error = IncyCore.stopSSTP()
                    if (!error.isNullOrBlank()) throw IllegalStateException(error)
                }
                ProxyProtocol.OPENCONNECT -> {
                    val error = IncyCore.stopOpenConnect()
                    if (!error.isNullOrBlank()) throw IllegalStateException(error)
                }
                ProxyProtocol.AMNEZIAWG -> {
                    val error = IncyCore.stopAmneziaWG()
                    if (!error.isNullOrBlank()) throw IllegalStateException(error)
                }
                else -> Unit
            }
            activeProtocol = null
        } catch (error: Throwable) {
            teardownErrors += error
        }
        // The descriptor is reset to -1 after closing, so a second stop does not close it again.
        if (tunFd >= 0) {
            LinuxTun.closeFd(tunFd)
            tunFd = -1
        }
        // The device name is kept when removal fails, so a later stop tries again.
        pendingSession?.let { session ->
            runCatching { XrayHelper.standaloneDown(session).getOrThrow() }
                .onSuccess { pendingSession = null }
                .onFailure { teardownErrors += it }
        }
        if (teardownErrors.isNotEmpty()) {
            // The first failure becomes the cause and the rest are attached as suppressed
            // exceptions.
            throw IllegalStateException("Standalone cleanup failed", teardownErrors.first()).also { exception ->
                teardownErrors.drop(1).forEach(exception::addSuppressed)
            }
        }
    }

    /** Byte counters for the active protocol's client (0,0 if it isn't running). */
    fun getStats(): Pair<Long, Long> = when (activeProtocol) {
        ProxyProtocol.SSTP -> IncyCore.sstpStats()
        ProxyProtocol.OPENCONNECT -> IncyCore.openConnectStats()
        ProxyProtocol.AMNEZIAWG -> IncyCore.amneziaWGStats()
        else -> 0L to 0L
    }

    // ── OpenConnect multi-step auth ──────────────────────────────────────────
    // The core holds one auth session across the step calls:
    // openConnectBeginAuth → (openConnectSubmitAuth)* → token.

    /** Runs the multi-step auth: [answer] supplies the field values (null = cancel). Returns the token. */
    suspend fun runOpenConnectAuth(
        config: VLESSConfig,
        answer: suspend (message: String, fields: List<OcField>) -> Map<String, String>?
    ): String? = withContext(Dispatchers.IO) {
        if (!IncyCore.init()) throw IllegalStateException("Failed to load incycore native library")
        val setup = buildOpenConnectConfigJson(config)
        // A null response ends the flow with null and an "error:" response throws; otherwise the
        // response is JSON carrying either a token or a sessionId, message and fields.
        var resp = IncyCore.openConnectBeginAuth(setup) ?: return@withContext null
        if (resp.startsWith("error:")) throw Exception(resp.removePrefix("error:").trim())
        var rounds = 0
        while (true) {
            val j = JSONObject(resp)
            val token = j.optString("token", "")
            if (token.isNotEmpty()) return@withContext token
            // rounds is compared before it is incremented, so at most nine answers are submitted;
            // on the tenth tokenless response the session is cancelled and null is returned.
            if (rounds++ > 8) { IncyCore.openConnectCancelAuth(j.optString("sessionId")); return@withContext null }
            val sessionId = j.optString("sessionId")
            val fields = parseOcFields(j)
            // A null answer from the caller cancels the core session and returns null.
            val answers = answer(j.optString("message"), fields)
                ?: run { IncyCore.openConnectCancelAuth(sessionId); return@withContext null }
            // Answers go to the core as name=value lines, one per field; a field without an answer
            // falls back to its first option's value, else empty. Example: fields user and group,
            // no answers, group options [(a, A)] give "user=\ngroup=a".
            val answersBlob = fields.joinToString("\n") { f -> "${f.name}=${answers[f.name] ?: f.options.firstOrNull()?.first ?: ""}" }
            resp = IncyCore.openConnectSubmitAuth(sessionId, answersBlob) ?: return@withContext null
            if (resp.startsWith("error:")) throw Exception(resp.removePrefix("error:").trim())
        }
        // The loop only ends through a return; this gives the block its String? type.
        @Suppress("UNREACHABLE_CODE")
        null
    }

    /**
     * One form field from the core; options holds value/label pairs, and runOpenConnectAuth
     * submits the first value when the caller gives none.
     */
    data class OcField(val name: String, val label: String, val secret: Boolean, val options: List<Pair<String, String>>)

    private fun parseOcFields(j: JSONObject): List<OcField> {
        val arr = j.optJSONArray("fields") ?: return emptyList()
        val out = mutableListOf<OcField>()
        for (i in 0 until arr.length()) {
            val f = arr.getJSONObject(i)
            // Only options given as two-element arrays are kept; other entries are skipped.
            val opts = f.optJSONArray("options")?.let { a ->
                (0 until a.length()).mapNotNull { k ->
                    a.optJSONArray(k)?.takeIf { it.length() == 2 }?.let { it.getString(0) to it.getString(1) }
                }
            } ?: emptyList()
            // A missing or empty label falls back to the field name.
            out += OcField(f.optString("name"), f.optString("label").ifEmpty { f.optString("name") },
                f.optBoolean("secret", false), opts)
        }
        return out
    }

    // ── Config assembly ──────────────────────────────────────────────────────

    /** Builds the SSTP config JSON from the already-structured [VLESSConfig] (no re-parsing). */
    fun buildSstpConfigJson(config: VLESSConfig): String = JSONObject().apply {
        val port = config.port
        // Port 443 is left implicit and any other port is appended, e.g. port 8443 gives
        // "host:8443". Optional keys are written only when set, so the core sees them absent
        // rather than empty.
        put("server", if (port == 443) config.address else "${config.address}:$port")
        put("username", config.username ?: "")
        put("password", config.password ?: "")
        config.sstpSni?.takeIf { it.isNotBlank() }?.let { put("sni", it) }
        if (config.sstpAllowInsecure) put("allowInsecure", true)
        config.sstpCaCert?.takeIf { it.isNotBlank() }?.let { put("caCert", it) }
    }.toString()

    fun buildOpenConnectConfigJson(config: VLESSConfig): String = JSONObject().apply {
        val port = config.port
        // Same server and credential format as the SSTP builder; group, SNI, the insecure flag and
        // the certificate hash are added only when set.
        put("server", if (port == 443) config.address else "${config.address}:$port")
        put("username", config.username ?: "")
        put("password", config.password ?: "")
        config.ocGroup?.takeIf { it.isNotBlank() }?.let { put("group", it) }
        config.ocSni?.takeIf { it.isNotBlank() }?.let { put("sni", it) }
        if (config.ocAllowInsecure) put("allowInsecure", true)
        config.ocServerCertSha256?.takeIf { it.isNotBlank() }?.let { put("serverCertSha256", it) }
    }.toString()

    // ── Network setup ────────────────────────────────────────────────────────

    /**
     * Applies address, DNS and routes from the JSON returned by the core's start call.
     * The server's `splitInclude` CIDRs (empty for a full tunnel) become the routes.
     */
    private suspend fun configureTunFromJson(
        sessionName: String,
        protocol: ProxyProtocol,
        startResult: String,
        config: VLESSConfig
    ): String? {
        // Unparseable input is treated as an empty object, which ends in the missing-address
        // message below.
        val onstart = try { JSONObject(startResult) } catch (_: Exception) { JSONObject() }
        val address = onstart.optString("address", "")
        if (address.isEmpty()) return "Сервер не выдал адрес"
        // SSTP reports a prefix length, OpenConnect a netmask.
        val prefix = if (protocol == ProxyProtocol.SSTP) {
            // A missing prefix length defaults to 32 and out-of-range values are clamped, e.g. 0
            // becomes 1 and 40 becomes 32.
            onstart.optInt("prefixLength", 32).coerceIn(1, 32)
        } else {
            val netmask = onstart.optString("netmask", "")
            if (netmask.isNotEmpty()) netmaskToPrefix(netmask) else 32
        }

        val splitInclude = onstart.optString("splitInclude", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // An empty split list yields "default", a full tunnel; a non-empty list with no usable
        // IPv4 entry throws.
        val routesParam = toIpv4Routes(splitInclude)

        // DNS: SSTP takes it from the config, OpenConnect from the server.
        val dnsList = when (protocol) {
            ProxyProtocol.SSTP -> config.sstpDns?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            ProxyProtocol.OPENCONNECT -> onstart.optString("dns", "")
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
        // Both protocols fall back to the same two public resolvers when no DNS is configured or
        // sent.
        val dnsParam = dnsList.ifEmpty { listOf("1.1.1.1", "8.8.8.8") }.joinToString(",")

        val cidr = "$address/$prefix"
        return XrayHelper.standaloneApply(
            name = sessionName,
            cidr = cidr,
            dnsServers = dnsParam,
            includedRoutes = routesParam,
        ).exceptionOrNull()?.let { "network: ${it.message}" }
    }

    /** Parses a wg-quick `.conf` and applies its Address, DNS and IPv4 `AllowedIPs` routes to the TUN. */
    private suspend fun parseAmneziaConf(sessionName: String, configText: String): String? {
        val addresses = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val allowedIps = mutableListOf<String>()
        var section = ""
        // A minimal INI scan: section headers and keys are compared case-insensitively, comments
        // and lines without "=" are skipped, and repeated keys accumulate.
        for (line in configText.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#") || t.startsWith(";")) continue
            if (t.startsWith("[") && t.endsWith("]")) {
                section = t.trim('[', ']').lowercase()
                continue
            }
            val eq = t.indexOf('=')
            if (eq < 0) continue
            val key = t.substring(0, eq).trim().lowercase()
            val value = t.substring(eq + 1).trim()
            when {
                section == "interface" && key == "address" ->
                    addresses += value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                section == "interface" && key == "dns" ->
                    dnsServers += value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                section == "peer" && key == "allowedips" ->
                    allowedIps += value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
        }
        // Prefers the first address without a colon (IPv4) and falls back to the first address of
        // any kind.
        val secAddr = addresses.firstOrNull { !it.contains(':') } ?: addresses.firstOrNull()
            ?: return "AmneziaWG: в .conf нет [Interface] Address"
        val slash = secAddr.indexOf('/')
        val (host, prefix) = if (slash < 0) {
            secAddr to null
        } else {
            secAddr.substring(0, slash) to secAddr.substring(slash + 1).toIntOrNull()
        }
        val prefixLength = prefix ?: if (host.contains(":")) 128 else 32
        val ipv4Allowed = allowedIps.filter { !it.contains(':') }
        val routeParam = if (ipv4Allowed.isEmpty() || ipv4Allowed.any { it == "0.0.0.0/0" }) {
            "default"
        } else {
            toIpv4Routes(ipv4Allowed)
        }
        // IPv6 DNS servers are dropped, and the same public resolvers are used if none remain.
        val dnsParam = dnsServers.filter { !it.contains(':') }
            .ifEmpty { listOf("1.1.1.1", "8.8.8.8") }.joinToString(",")
        return XrayHelper.standaloneApply(
            name = sessionName,
            cidr = "$host/$prefixLength",
            dnsServers = dnsParam,
            includedRoutes = routeParam,
        ).exceptionOrNull()?.let { "network: ${it.message}" }
    }

    /** Adds `/32` to a bare address and turns a dotted netmask suffix into a prefix length. */
    private fun toCidr(token: String): String {
        val slash = token.indexOf('/')
        if (slash < 0) return "$token/32"
        val base = token.substring(0, slash)
        val mask = token.substring(slash + 1)
        if (mask.contains('.')) return "$base/${netmaskToPrefix(mask)}"
        return token
    }

    /** Keeps only IPv4 CIDR routes; an empty list means the default route. */
    private fun toIpv4Routes(routes: List<String>): String {
        val normalized = routes.map(::toCidr)
        // The regex must match the whole string, so IPv6 entries and hostnames, which toCidr also
        // gives a /32 suffix, are dropped here.
        val usable = normalized.filter { ipv4CidrRegex.matches(it) }
        if (usable.size != routes.size) {
            AppLogger.warn("Standalone", "Skipped ${routes.size - usable.size} non-IPv4 route(s)")
        }
        // Throwing only when a non-empty list shrinks to nothing keeps a fully rejected split list
        // from turning into a full tunnel.
        if (routes.isNotEmpty() && usable.isEmpty()) {
            throw IllegalStateException("The VPN server sent no usable IPv4 routes")
        }
        return usable.joinToString(",").ifEmpty { "default" }
    }

    /** "255.255.255.0" → 24. */
    private fun netmaskToPrefix(netmask: String): Int =
        netmask.split('.').mapNotNull { it.toIntOrNull() }.sumOf { Integer.bitCount(it and 0xFF) }.coerceIn(0, 32)

    /** Replaces an `Endpoint = hostname:port` line with the resolved literal IP. */
    private fun resolveEndpointLine(ipLiteral: Regex, line: String): String {
        val trimmed = line.trim()
        // The key is matched case-insensitively by prefix; every other line is returned untouched.
        if (!trimmed.startsWith("Endpoint", ignoreCase = true) || !trimmed.contains('=')) return line
        val value = trimmed.substringAfter('=').trim()
        if (value.startsWith("[")) return line                       // [ipv6]:port — already a literal
        val colon = value.lastIndexOf(':')
        // Requires exactly one colon, so host and port split unambiguously.
        if (colon <= 0 || value.indexOf(':') != colon) return line  // unbracketed IPv6 or no port
        val host = value.substring(0, colon)
        val port = value.substring(colon + 1)
        if (host.isEmpty() || ipLiteral.matches(host)) return line   // empty or already an IPv4 literal
        val resolved = try {
            // Addresses flagged by PublicAddressResolver.isMappedDnsAddress are discarded, and an
            // IPv4 result is preferred over the first remaining one. No result, or a lookup error,
            // keeps the original line.
            val candidates = InetAddress.getAllByName(host).toList()
                .filterNot { PublicAddressResolver.isMappedDnsAddress(it) }
            (candidates.firstOrNull { it is Inet4Address } ?: candidates.firstOrNull())?.hostAddress
        } catch (error: Exception) {
            AppLogger.warn("StandaloneEngine", "AmneziaWG: endpoint resolve failed for $host: ${error.message}")
            null
        } ?: return line
        AppLogger.info("StandaloneEngine", "AmneziaWG: resolved endpoint $host → $resolved")
        // The rewritten line uses fixed spacing and drops any original indentation.
        return "Endpoint = $resolved:$port"
    }

    /** Resolves the hostnames of all AmneziaWG `Endpoint` lines to IP literals. */
    private fun resolveEndpoints(configText: String): String {
        // Checks only the dotted four-number shape, not octet ranges, to spot hosts that need no
        // lookup.
        val ipLiteral = Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\$")
        return configText.lineSequence()
            .joinToString("\n") { line -> resolveEndpointLine(ipLiteral, line) }
    }

    /** IPv4 CIDR such as `10.0.0.0/8`. */
    private val ipv4CidrRegex = Regex("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}/([0-9]|[12]\\d|3[0-2])")
}
