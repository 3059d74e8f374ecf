package llc.itdev.incy.latency

import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.share.codec.ShareLinkCodec
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.PingPreparer
import llc.itdev.incy.util.NetworkProbe
import org.json.JSONArray

/**
 * vpnManager is used only by testServers, to measure latency of freshly fetched subscription
 * servers.
 */
class ServerImportViewModel(
    private val vpnManager: PingPreparer,
    private val configParser: ConfigParser,
    private val serverRepository: ConfigRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val preferencesManager: PreferencesManager,
    private val routingProfileRepository: RoutingProfileRepository
) {
    /**
     * Main dispatcher with a SupervisorJob, so a failing import or background latency test does
     * not cancel the scope or its other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val _input = MutableStateFlow("")
    val inputFlow: StateFlow<String> = _input.asStateFlow()

    private val _detectedType = MutableStateFlow(ContentKind.UNKNOWN)
    val formatFlow: StateFlow<ContentKind> = _detectedType.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val busyFlow: StateFlow<Boolean> = _isBusy.asStateFlow()

    /**
     * Null means no message is pending; each importer sets a success text or a failure, and
     * clearResult or updateInput resets it.
     */
    private val _result = MutableStateFlow<Result<String>?>(null)
    val resultFlow: StateFlow<Result<String>?> = _result.asStateFlow()

    private val _name = MutableStateFlow("")
    val nameFlow: StateFlow<String> = _name.asStateFlow()

    private val _externalLinkRecognized = MutableStateFlow(false)
    val linkRecognizedFlow: StateFlow<Boolean> = _externalLinkRecognized.asStateFlow()

    /**
     * Name from the first decoded share link; addSubscription uses it when no name is typed, then
     * clears it.
     */
    private var _pendingName: String? = null
    /**
     * Set when expandLinks decoded at least one share link; addSubscription reads it and resets it
     * to choose its fetch mode.
     */
    private var _fromShareLink: Boolean = false

    /**
     * Every edit detects the kind again and drops the previous result and share-link state, so a
     * name or flag from an earlier paste never reaches the next import.
     */
    fun updateInput(value: String) {
        _input.value = value
        _detectedType.value = ContentKind.detect(value)
        _result.value = null
        _pendingName = null
        _fromShareLink = false
    }

    fun setName(value: String) { _name.value = value }

    /** Pre-fills the input with a link and takes the name from a share link */
    fun onPastedLink(link: String) {
        val trimmed = link.trim()
        updateInput(trimmed)
        // Only encrypted share links carry a name; if decoding fails or the link has none, the
        // name field is emptied, as it is for any other link.
        if (trimmed.startsWith(CRYPT_PREFIX, ignoreCase = true)) {
            val parsed = parseCryptLink(trimmed)
            _name.value = parsed?.second ?: ""
        } else {
            _name.value = ""
        }
        // The flag stays raised until clearLinkRecognized lowers it.
        _externalLinkRecognized.value = true
    }

    fun clearLinkRecognized() { _externalLinkRecognized.value = false }

    fun reportError(message: String) {
        _result.value = Result.failure(Exception(message))
    }

    fun importInput() {
        // A second call while an import runs is dropped rather than queued.
        if (_isBusy.value) return
        // Remember which entries came from incy://crypt1/ links before expandLinks replaces them
        val sourceNames = mutableMapOf<String, Boolean>()
        for (raw in _input.value.split("\n")) {
            val ln = raw.trim()
            if (ln.startsWith(CRYPT_PREFIX, ignoreCase = true)) {
                // Keys are the decoded, trimmed contents, matching the entries importLinks looks
                // up later, so a subscription URL that came inside a share link is fetched with
                // the share-link flag.
                parseCryptLink(ln)?.let { sourceNames[it.first.trim()] = true }
            }
        }
        val expanded = expandLinks(_input.value)
        val resolved = resolveAliases(expanded)
        // If expansion or alias resolution changed the text, the kind detected on the original
        // input no longer applies and is computed again from the rewritten text.
        val fromLinks = resolved != _input.value  // the input was rewritten
        val explicitType = if (fromLinks) ContentKind.detect(resolved) else _detectedType.value
        val trimmed = resolved.trim()
        // Blank input returns before the busy flag is raised, so no coroutine starts.
        if (trimmed.isBlank()) return
        _isBusy.value = true
        scope.launch {
            try {
                // A JSON array that mentions outbounds is imported as full configs, whatever kind
                // was detected.
                if (trimmed.startsWith("[") && trimmed.lowercase().contains("\"outbounds\"")) {
                    importJsonArray(trimmed)
                } else {
                    when (explicitType) {
                        ContentKind.SUBSCRIPTION -> addSubscription(trimmed, _name.value)
                        ContentKind.VLESS_CONFIG,
                        ContentKind.VMESS_CONFIG,
                        ContentKind.TROJAN_CONFIG,
                        ContentKind.SHADOWSOCKS_CONFIG -> addServerLink(trimmed)
                        ContentKind.MULTIPLE_CONFIGS -> addServerLines(trimmed)
                        ContentKind.ROUTING_PROFILE -> importRoutingProfile(trimmed)
                        // Unrecognised text may still hold several entries separated by newlines
                        // or semicolons, and each one is judged on its own.
                        ContentKind.UNKNOWN -> importLinks(splitEntries(trimmed), sourceNames)
                    }
                }
            } catch (e: Exception) {
                _result.value = Result.failure(e)
            } finally {
                // Runs even when an importer throws, so the busy flag never stays stuck.
                _isBusy.value = false
            }
        }
    }

    private suspend fun importJsonArray(jsonArray: String) {
        val jsonArrayObj = try { JSONArray(jsonArray) } catch (_: Exception) { null }
        if (jsonArrayObj == null) {
            _result.value = Result.failure(Exception("Invalid JSON array"))
            return
        }
        var added = 0
        for (i in 0 until jsonArrayObj.length()) {
            // Elements that are not objects, and objects the parser rejects, are skipped without
            // counting as failures.
            val obj = jsonArrayObj.optJSONObject(i) ?: continue
            val config = configParser.parseConfig(obj.toString()) ?: continue
            // saveConfig reports whether the config was already stored; only new configs are added
            // and counted.
            val existed = serverRepository.saveConfig(config)
            if (!existed) {
                serverRepository.addConfig(config)
                added++
            }
        }
        // The input is cleared even when nothing was added.
        _input.value = ""
        _result.value = if (added > 0) Result.success("Added $added servers")
        else Result.failure(Exception("No configs added"))
    }

    private fun expandLinks(text: String): String {
        // Text without any share link is returned unchanged, and the pending name and flag are
        // left untouched.
        if (!text.contains(CRYPT_PREFIX, ignoreCase = true)) return text
        val out = mutableListOf<String>()
        var hadLink = false
        var linkName: String? = null
        for (raw in text.split("\n")) {
            val ln = raw.trim()
            if (ln.startsWith(CRYPT_PREFIX, ignoreCase = true)) {
                val parsed = parseCryptLink(ln)
                if (parsed != null) {
                    out.add(parsed.first)
                    hadLink = true
                    // Only the first non-blank name is kept; for two links named A and B, A wins.
                    if (linkName == null && !parsed.second.isNullOrBlank()) {
                        linkName = parsed.second
                    }
                    continue
                }
            }
            // Lines that fail to decode, and all other lines, are kept as they were, untrimmed.
            out.add(raw)
        }
        if (linkName != null) _pendingName = linkName
        if (hadLink) _fromShareLink = true
        return out.joinToString("\n")
    }

    private fun resolveAliases(text: String): String {
        if (!text.contains("incy://", ignoreCase = true)) return text
        return text.split("\n").joinToString("\n") { resolveAlias(it) }
    }

    /**
     * When decodeProfile yields null the line is kept as it is.
     */
    private fun resolveAlias(line: String): String =
        DeepLinkHandler.decodeProfile(line) ?: line

    /**
     * Yields the decoded content and an optional name. On failure, the fallback takes everything
     * after the 14-character prefix, trims spaces and trailing slashes, and parses again with the
     * prefix restored, so a link with a trailing slash still decodes. An empty body or a second
     * failure gives null.
     */
    private fun parseCryptLink(line: String): Pair<String, String?>? = try {
        ShareLinkCodec.parse(line)
    } catch (_: Exception) {
        val body = line.substring(14).trim().trimEnd('/')
        if (body.isEmpty()) null
        else try { ShareLinkCodec.parse("$CRYPT_PREFIX$body") } catch (_: Exception) { null }
    }

    /**
     * Splits on both newlines and semicolons and drops blank pieces, so "a;;b\n" gives [a, b].
     */
    private fun splitEntries(value: String): List<String> =
        value.split('\n', ';').map { it.trim() }.filter { it.isNotBlank() }

    /**
     * Imports each entry by its own detected kind and keeps going after failures, collecting one
     * reason per failure.
     */
    private suspend fun importLinks(entries: List<String>, sourceNames: Map<String, Boolean>) {
        var added = 0
        var updated = 0
        var failed = 0
        val reasons = mutableListOf<String>()
        for (entry in entries) {
            try {
                when (ContentKind.detect(entry)) {
                    ContentKind.SUBSCRIPTION -> {
                        // Subscriptions that came inside a share link are fetched with the
                        // share-link flag.
                        val fromLink = sourceNames[entry.trim()] == true
                        val fetched = subscriptionRepository.fetchSubscription(entry, fromLink)
                        val err = fetched.exceptionOrNull()
                        if (err != null) {
                            failed++; reasons.add(err.message ?: "subscription failed"); continue
                        }
                        val subscription = fetched.getOrThrow()
                        // Counted as added whenever the fetch succeeds.
                        added++
                        val configs = serverRepository.getConfigsBySubscription(subscription.id).first()
                        val stoods = serverRepository.getSelectedConfig().first()
                        // When nothing is selected yet, the subscription's first config becomes
                        // the selection.
                        if (stoods == null) {
                            configs.firstOrNull()?.let { serverRepository.selectConfig(it.id) }
                        }
                    }
                    ContentKind.VLESS_CONFIG,
                    ContentKind.VMESS_CONFIG,
                    ContentKind.TROJAN_CONFIG,
                    ContentKind.SHADOWSOCKS_CONFIG -> {
                        val config = configParser.parseConfig(entry)
                        if (config == null) {
                            failed++; reasons.add("parse failed"); continue
                        }
                        val existed = serverRepository.saveConfig(config)
                        // An already stored config counts as updated, not added, and does not
                        // change the selection.
                        if (existed) {
                            updated++
                        } else {
                            serverRepository.addConfig(config)
                            added++
                            val stood = serverRepository.getSelectedConfig().first()
                            if (stood == null) serverRepository.selectConfig(config.id)
                        }
                    }
                    ContentKind.MULTIPLE_CONFIGS -> {
                        // A multi-config entry is split again, and each of its lines is counted
                        // separately.
                        for (ln in splitEntries(entry)) {
                            val cfg = configParser.parseConfig(ln)
                            if (cfg == null) { failed++; reasons.add("parse failed"); continue }
                            val ex = serverRepository.saveConfig(cfg)
                            if (ex) { updated++ }
                            else {
                                serverRepository.addConfig(cfg); added++
                                val stood = serverRepository.getSelectedConfig().first()
                                if (stood == null) serverRepository.selectConfig(cfg.id)
                            }
                        }
                    }
                    ContentKind.ROUTING_PROFILE -> {
                        // importRoutingProfile reports only through _result, so the outcome is
                        // read from there and then cleared so it does not replace the bulk
                        // summary.
                        importRoutingProfile(entry)
                        val p = _result.value
                        if (p != null && p.isSuccess) added++
                        else { failed++; reasons.add(p?.exceptionOrNull()?.message ?: "routing profile failed") }
                        _result.value = null
                    }
                    ContentKind.UNKNOWN -> { failed++; reasons.add("unknown format") }
                }
            } catch (e: Exception) {
                failed++
                reasons.add(e.message ?: "error")
            }
        }
        // For 2 added, 1 updated and 1 failed the summary is "+2, =1, !1"; zero counts are left
        // out.
        val summary = buildString {
            if (added > 0) append("+$added")
            if (updated > 0) { if (isNotEmpty()) append(", "); append("=$updated") }
            if (failed > 0) { if (isNotEmpty()) append(", "); append("!$failed") }
        }
        // With neither additions nor updates the import fails and the input stays. Otherwise the
        // input is cleared even if some entries failed.
        if (added == 0 && updated == 0) {
            _result.value = Result.failure(Exception(if (reasons.size == updated) "Nothing imported" else reasons.first()))
        } else {
            _input.value = ""
            _result.value = Result.success("Bulk import: $summary")
        }
    }

    /**
     * A duplicate is reported as success but the input is kept; a new config is added and selected
     * when nothing is selected.
     */
    private suspend fun addServerLink(url: String) {
        val config = configParser.parseConfig(url.trim())
        if (config == null) {
            _result.value = Result.failure(Exception("Failed to parse config"))
            return
        }
        val existed = serverRepository.saveConfig(config)
        if (existed) {
            _result.value = Result.success("Server already exists")
            return
        }
        serverRepository.addConfig(config)
        val stood = serverRepository.getSelectedConfig().first()
        if (stood == null) serverRepository.selectConfig(config.id)
        _input.value = ""; _result.value = Result.success("Server added: ${config.displayName}")
    }

    private suspend fun addServerLines(value: String) {
        // Splits only on line breaks, not semicolons.
        val lines = value.lines().map { it.trim() }.filter { it.isNotBlank() }
        var added = 0; var skipped = 0
        for (line in lines) {
            // Unparseable lines are skipped silently and are not counted.
            val config = configParser.parseConfig(line) ?: continue
            val existed = serverRepository.saveConfig(config)
            if (existed) skipped++ else { serverRepository.addConfig(config); added++ }
        }
        when {
            added == 0 && skipped > 0 -> _result.value = Result.success("All servers already exist")
            added > 0 && skipped > 0 -> _result.value = Result.success("Added $added servers, skipped $skipped")
            added > 0 -> {
                _input.value = ""
                _result.value = Result.success("Added $added servers")
            }
            else -> _result.value = Result.failure(Exception("Failed to add servers"))
        }
    }

    private suspend fun addSubscription(url: String, explicitName: String) {
        // The share-link flag is used up here so a later subscription import does not inherit it.
        val preferApp = _fromShareLink
        _fromShareLink = false
        val fetched = subscriptionRepository.fetchSubscription(url, preferApp)
        fetched.exceptionOrNull()?.let { _result.value = Result.failure(it); return }
        val subscription = fetched.getOrThrow()
        // A typed name wins over the share-link name; with neither, no rename happens.
        val renameTo = explicitName.trim().ifEmpty { _pendingName ?: "" }
        if (renameTo.isNotBlank()) subscriptionRepository.rename(subscription.id, renameTo)
        _pendingName = null
        if (explicitName.isNotEmpty()) _name.value = ""
        val configs = serverRepository.getConfigsBySubscription(subscription.id).first()
        val stood = serverRepository.getSelectedConfig().first()
        if (stood == null) configs.firstOrNull()?.let { serverRepository.selectConfig(it.id) }
        // pruneMissing gets only this subscription's id. A background latency test on the IO
        // dispatcher starts only when the returned set holds that id and configs exist, and the
        // result is reported without waiting for it.
        val touched = subscriptionRepository.pruneMissing(listOf(subscription.id))
        if (subscription.id in touched && configs.isNotEmpty()) {
            scope.launch(Dispatchers.IO) { testServers(configs) }
        }
        _input.value = ""
        _result.value = Result.success("${subscription.displayName} (${configs.size} servers)")
    }

    private suspend fun importRoutingProfile(content: String) {
        val trimmed = content.trim()

        // Autorouting prefixes are tried before the plain ones, and a match on one also turns on
        // auto-routing for a downloaded profile.
        val autoPrefixes = listOf("://autorouting/onadd/", "://autorouting/add/")
        // The longer prefixes come first: "://routing/" would otherwise leave "add/" in the payload.
        val prefixes = listOf("://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")
        var extractedUrl: String? = null
        val lower = trimmed.lowercase()
        var isAutoRouting = false
        // Only the first matching prefix is looked at; a non-http payload falls through to inline decoding
        for (prefix in autoPrefixes + prefixes) {
            val idx = lower.indexOf(prefix)
            if (idx < 0) continue
            val rest = trimmed.substring(idx + prefix.length).trim()
            // The payload may be percent-encoded; after decoding, only an http or https address
            // counts as a remote profile.
            val decoded = URLDecoder.decode(rest, "UTF-8")
            if (decoded.lowercase().startsWith("http://") || decoded.lowercase().startsWith("https://")) {
                extractedUrl = decoded
                isAutoRouting = prefix in autoPrefixes
            }
            break
        }
        if (extractedUrl != null) {
            // A "/refs/heads/" segment collapses to "/", so "/raw/refs/heads/main/p.json" becomes
            // "/raw/main/p.json".
            val normalizedUrl = extractedUrl.replace("/refs/heads/", "/")
            // Remote profile: download and import it off the main thread
            withContext(Dispatchers.IO) {
                try {
                    val body = URL(normalizedUrl).readText()
                    // Stamped with its source so RoutingAutoUpdater refreshes it (daily unless it
                    // names its own interval).
                    val profile = (RoutingProfile.parseJson(body) ?: RoutingProfile.decodeShareLink(body))?.let {
                        it.copy(sourceUrl = normalizedUrl, updateInterval = it.updateInterval.takeIf { s -> s > 0L } ?: 86400L)
                    }
                    if (profile == null) {
                        _result.value = Result.failure(Exception("Failed to decode routing profile"))
                    } else {
                        // Routing is always enabled here, while auto-routing is enabled only for
                        // the autorouting prefixes.
                        if (isAutoRouting) preferencesManager.setAutoRouting(true)
                        preferencesManager.setRoutingEnabled(true)
                        routingProfileRepository.saveProfileIfChanged(profile, true)
                        _input.value = ""
                        _result.value = Result.success("Profile \"${profile.name}\" imported")
                    }
                } catch (e: Exception) {
                    // Network and decoding errors become a failure result instead of propagating.
                    _result.value = Result.failure(e)
                }
            }
            return
        }

        // Inline payload: the first matching prefix is stripped, and text without any prefix is
        // parsed as given.
        var payload = trimmed
        for (prefix in autoPrefixes + prefixes) {
            val idx = payload.lowercase().indexOf(prefix)
            if (idx >= 0) { payload = payload.substring(idx + prefix.length).trim(); break }
        }
        // JSON is tried first, then the share-link encoding.
        val profile = RoutingProfile.parseJson(payload) ?: RoutingProfile.decodeShareLink(payload)
        if (profile == null) {
            _result.value = Result.failure(Exception("Failed to decode routing profile")); return
        }
        // An inline profile turns on auto-routing whatever prefix it came with.
        preferencesManager.setAutoRouting(true)
        preferencesManager.setRoutingEnabled(true)
        routingProfileRepository.saveProfileIfChanged(profile, true)
        // Geo files are fetched only when a URL is set; a failed download is only logged, and the
        // profile is still reported as imported.
        if (profile.geoipUrl.isNotBlank() || profile.geositeUrl.isNotBlank()) {
            try {
                routingProfileRepository.syncGeoFiles(profile)
            } catch (e: Exception) {
                AppLogger.warn("AddContent", "Geo download failed: ${e.message}")
            }
        }
        _input.value = ""
        _result.value = Result.success("Profile \"${profile.name}\" imported")
    }

    private suspend fun testServers(configs: List<VLESSConfig>) {
        // Servers are kept if they already have a measured delay or their address is not local,
        // as NetworkProbe.isLocalHost decides.
        val pending = configs.filter { it.latency != null || !NetworkProbe.isLocalHost(it.address) }
        if (pending.isEmpty()) return
        // The timeout is stored in seconds, so 5 becomes 5000 for pingAll.
        val timeout = preferencesManager.timeoutSecondsFlow().first() * 1000
        val method = preferencesManager.proxyMethodFlow().first()
        val url = preferencesManager.proxyExtraFlow().first()
        // Each delay pingAll reports is written back to its config by id.
        vpnManager.pingAll(pending, method, timeout, url) { id, latency ->
            serverRepository.updateDelay(id, latency)
        }
    }

    fun clearResult() { _result.value = null }

    /**
     * Runs the same pipeline inside the caller's coroutine and returns the outcome text. That text
     * is the success message or the failure message, or null for blank input, an unrecognised
     * single entry or no result.
     */
    suspend fun processInput(input: String): String? {
        val sourceNames = mutableMapOf<String, Boolean>()
        for (raw in input.split("\n")) {
            val ln = raw.trim()
            if (ln.startsWith(CRYPT_PREFIX, true)) {
                parseCryptLink(ln)?.let { sourceNames[it.first.trim()] = true }
            }
        }
        val expanded = expandLinks(input)
        val resolved = resolveAliases(expanded)
        // Unlike importInput, the text and each split entry pass through ContentKind.normalize.
        val trimmed = ContentKind.normalize(resolved.trim())
        if (trimmed.isBlank()) return null

        // WireGuard configs and JSON blobs are kept whole instead of being split into entries.
        val lower = trimmed.lowercase()
        // WireGuard text must hold both an [Interface] section and a PrivateKey.
        val isWg = (lower.contains("[interface]") && lower.contains("privatekey"))
        val isJson = trimmed.startsWith("{") || trimmed.startsWith("[")

        if (trimmed.startsWith("[") && lower.contains("\"outbounds\"")) {
            _isBusy.value = true
            try {
                importJsonArray(trimmed)
            } catch (e: Exception) {
                _result.value = Result.failure(e)
            }
        } else {
            val entries = if (isWg || isJson) listOf(trimmed)
                else splitEntries(trimmed).map { ContentKind.normalize(it) }
            // Two or more entries go through the bulk importer. A single one is dispatched by
            // kind, and a single subscription is added without a typed name.
            if (entries.size > 1) {
                _isBusy.value = true
                try {
                    importLinks(entries, sourceNames)
                } catch (e: Exception) {
                    _result.value = Result.failure(e)
                }
            } else {
                val kind = ContentKind.detect(trimmed)
                // Unknown single input returns before the busy flag is raised.
                if (kind == ContentKind.UNKNOWN) return null
                _isBusy.value = true
                try {
                    when (kind) {
                        ContentKind.SUBSCRIPTION -> addSubscription(trimmed, "")
                        ContentKind.VLESS_CONFIG, ContentKind.VMESS_CONFIG,
                        ContentKind.TROJAN_CONFIG, ContentKind.SHADOWSOCKS_CONFIG ->
                            addServerLink(trimmed)
                        ContentKind.MULTIPLE_CONFIGS -> addServerLines(trimmed)
                        ContentKind.ROUTING_PROFILE -> importRoutingProfile(trimmed)
                        ContentKind.UNKNOWN -> {}
                    }
                } catch (e: Exception) {
                    _result.value = Result.failure(e)
                }
            }
        }
        // Importer exceptions are caught above, so this reset is always reached once busy was set.
        _isBusy.value = false
        val result = _result.value
        // The result is taken and cleared so the flow does not show it again.
        _result.value = null
        if (result == null) return null
        result.exceptionOrNull()?.let { return it.message }
        return result.getOrNull()
    }

    /**
     * Adds an already built config outside the text pipeline and selects it when nothing is
     * selected. Failures are only logged, and resultFlow is not touched.
     */
    fun addConfig(config: VLESSConfig) {
        scope.launch {
            try {
                serverRepository.addConfig(config)
                val stood = serverRepository.getSelectedConfig().first()
                if (stood == null) serverRepository.selectConfig(config.id)
            } catch (e: Exception) {
                AppLogger.error("AddContent", "addStandaloneServer failed: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * Every check for this prefix in the class ignores case.
         */
        private const val CRYPT_PREFIX = "incy://crypt1/"
    }
}
