/*
 * Takes link text from outside the app and turns it into an import, a routing profile, a backup
 * restore or a VPN action. Work runs on one IO coroutine scope. The scope's SupervisorJob stops a
 * failed link job from cancelling the scope, so later links still run. dispatch chooses a branch
 * by case-insensitive prefix, and helper jobs get the handler itself for access to its
 * repositories, parser and state. Outcomes are published into mutableState, and the UI reads them
 * and clears each one with resetState.
 */
package llc.itdev.incy.service

import java.net.URLDecoder
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.latency.VpnViewModel

/**
 * Acts on links handed in by the OS or a second instance: `incy://` actions and share links,
 * subscription URLs and server links. Each outcome is published as one [ServiceEvent]; null means
 * nothing is pending.
 */
class DeepLinkHandler(
    val connectionStore: ConfigRepository,
    val profileRepo: SubscriptionRepository,
    private val parser: ConfigParser,
    private val routingRepo: RoutingProfileRepository,
    val backupDecoder: BackupService,
    private val vpn: VpnViewModel,
) {

    /**
     * Holds only the latest event. A second event set before the UI reads the first one overwrites
     * it.
     */
    val mutableState = MutableStateFlow<ServiceEvent?>(null)
    /**
     * With a SupervisorJob, an exception in one launched job does not cancel the other jobs in the
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The link is trimmed before dispatch, so surrounding whitespace does not affect prefix
     * matching. The returned Job lets the caller wait for the import or cancel it.
     */
    fun handleDeepLink(link: String): Job = scope.launch { dispatch(link.trim()) }

    private suspend fun dispatch(link: String) {
        val lower = link.lowercase()
        when {
            lower.startsWith("incy://backup/") -> RestoreBackupJob(this, link).run()
            // Share links need the import screen's codec.
            lower.startsWith("incy://crypt1/") -> mutableState.value = ServiceEvent.OpenAddContent(link)
            lower.startsWith("incy://autorouting/") || findRoutingUrl(link) != null -> importRouting(link)
            lower.startsWith("incy://") -> {
                val action = lower.removePrefix("incy://").substringBefore('/').substringBefore('?')
                val payload = decodeProfile(link)
                when {
                    action in ACTIONS -> DispatchActionJob(action, this).run()
                    payload == null -> mutableState.value = ServiceEvent.OpenAddContent(link)
                    isSubscriptionUrl(payload) -> AddSubscriptionJob(this, rewriteGithubUrl(payload), false).run()
                    else -> ImportConfigsTask(payload, this).run()
                }
            }
            // A plain http(s) link is added as a subscription after passing through
            // rewriteGithubUrl.
            isSubscriptionUrl(link) -> AddSubscriptionJob(this, rewriteGithubUrl(link), false).run()
            // The scheme is compared in lowercase, but the link's original text is parsed.
            PROXY_SCHEMES.any { lower.startsWith(it) } -> ImportConfigsTask(link, this).run()
            else -> mutableState.value = ServiceEvent.OpenAddContent(link)
        }
    }

    private suspend fun importRouting(link: String) {
        val payload = AUTOROUTING_PREFIXES.firstNotNullOfOrNull { prefix ->
            link.lowercase().indexOf(prefix).takeIf { it >= 0 }?.let { link.substring(it + prefix.length).trim() }
        } ?: findRoutingUrl(link)
        // URLDecoder throws on malformed escapes such as "%zz". That case is reported as an error
        // and nothing is saved.
        val decoded = try {
            payload?.let { URLDecoder.decode(it, "UTF-8").trim() }
        } catch (e: IllegalArgumentException) {
            mutableState.value = ServiceEvent.Error("Failed to load routing profile: ${e.message}")
            return
        }
        val isUrl = decoded != null && isSubscriptionUrl(decoded)
        // A non-null payload means decoded is also non-null, so the !! below cannot fail. An
        // inline payload is first tried as URL-safe Base64 JSON using the raw text. If that yields
        // null, the URL-decoded text is parsed as plain JSON.
        val profile = try {
            when {
                payload == null -> null
                // A fetched profile keeps the decoded URL before rewriting as its sourceUrl. An
                // updateInterval of 0 or less is replaced by 86400.
                isUrl -> ResolveRoutingProfileJob(this, rewriteGithubUrl(decoded!!))
                    .run()?.let { it.copy(sourceUrl = decoded, updateInterval = it.updateInterval.takeIf { s -> s > 0L } ?: 86400L) }
                else -> LoadRoutingProfileTask(this, payload).run() ?: RoutingProfile.parseJson(decoded!!)
            }
        } catch (e: Exception) {
            // Exceptions from fetching or parsing get the same message prefix as decoding errors.
            mutableState.value = ServiceEvent.Error("Failed to load routing profile: ${e.message}")
            return
        }
        // Null covers both a missing payload and decoding that produced no profile.
        if (profile == null) {
            mutableState.value = ServiceEvent.Error("Failed to decode routing profile")
            return
        }
        // The success event is published only after the save call returns.
        routingRepo.saveProfileIfChanged(profile, true)
        mutableState.value = ServiceEvent.RoutingImported("Profile \"${profile.name}\" imported", profile)
    }

    /** Clears [event] once it is handled, unless a newer one replaced it meanwhile. */
    fun resetState(event: ServiceEvent) {
        // Events compare by value. If a newer event replaced the handled one, the newer event is
        // kept.
        mutableState.compareAndSet(event, null)
    }

    /** The routing payload after a routing prefix of [link], or null. */
    fun findRoutingUrl(link: String): String? = RoutingAutoUpdater.extractRoutingUrl(link)

    /**
     * Only DISCONNECTED and ERROR count as idle. Any other state, such as an active connection,
     * does not.
     */
    fun isIdleState(): Boolean =
        VpnConnectionManager.connectionState.value in setOf(ConnectionState.DISCONNECTED, ConnectionState.ERROR)

    fun startConnect() {
        scope.launch {
            // The job's result, if it is not null, becomes the pending event.
            ConnectSelectedServerJob({}, this@DeepLinkHandler) { vpn.connect(it) }.run()
                ?.let { mutableState.value = it }
        }
    }

    fun stopConnection() = vpn.disconnect()

    fun toggleConnection() = vpn.toggleConnection()

    /**
     * Converts the URL-safe alphabet to standard and restores padding. A 10-character input gets
     * (4 - 2) % 4 = 2 "=" characters, and a 12-character input gets none. Any failure in decoding
     * or JSON parsing gives null.
     */
    fun decodeProfileFor(encoded: String): RoutingProfile? {
        return try {
            val base64Url = encoded
                .replace("-", "+")
                .replace("_", "/")
            val missingPadding = (4 - (base64Url.length % 4)) % 4
            val padded = base64Url + "=".repeat(missingPadding)
            val decoded = Base64.getDecoder().decode(padded)
            val json = String(decoded, Charsets.UTF_8)
            RoutingProfile.parseJson(json)
        } catch (_: Exception) {
            null
        }
    }

    class ImportConfigsTask(
        private val configText: String,
        private val service: DeepLinkHandler
    ) {
        suspend fun run() {
            try {
                // Each non-blank line is parsed as one link. Lines the parser rejects are skipped
                // without an error.
                val lines = configText.lines().filter { it.isNotBlank() }
                val configs = mutableListOf<VLESSConfig>()
                for (line in lines) {
                    service.parser.parseConfig(line.trim())?.let {
                        configs.add(it)
                    }
                }
                if (configs.isEmpty()) {
                    service.mutableState.value = ServiceEvent.Error("No valid configs found")
                    return
                }
                val added = mutableListOf<VLESSConfig>()
                for (config in configs) {
                    // Only configs for which saveConfig returns false are collected and later
                    // passed to addConfig.
                    if (!service.connectionStore.saveConfig(config)) added.add(config)
                }
                if (added.isEmpty()) {
                    service.mutableState.value = ServiceEvent.Info("Server already exists")
                    return
                }
                for (cfg in added) service.connectionStore.addConfig(cfg)
                // The first added config is selected only when nothing is selected yet, so an
                // existing selection is kept.
                if (service.connectionStore.getSelectedConfig().first() == null) {
                    service.connectionStore.selectConfig(added.first().id)
                }
                service.mutableState.value = if (added.size == 1) {
                    ServiceEvent.Success("Server added: ${added.first().name}")
                } else {
                    ServiceEvent.Success("${added.size} servers added")
                }
            } catch (e: Exception) {
                // Any exception during parsing or storing becomes an Error event. An earlier event
                // is then replaced.
                service.mutableState.value = ServiceEvent.Error("Failed to parse config: ${e.message}")
            }
        }
    }

    class LoadRoutingProfileTask(
        private val service: DeepLinkHandler,
        private val name: String
    ) {
        suspend fun run(): RoutingProfile? {
            // name holds the encoded profile payload, not a display name.
            return service.decodeProfileFor(name)
        }
    }

    /** Decodes Base64 text in either alphabet, padded or not. */
    object LinkParser {
        fun decodeBase64(text: String): String? = try {
            val standard = text.trim().replace('-', '+').replace('_', '/')
            // Only IllegalArgumentException is caught. Bytes that are not valid UTF-8 still give a
            // string, with replacement characters.
            String(Base64.getDecoder().decode(standard + "=".repeat((4 - standard.length % 4) % 4)), Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    companion object {
        /**
         * Matched against the lowercase path segment before any '/' or '?'.
         */
        private val ACTIONS = setOf("open", "connect", "close", "disconnect", "toggle")
        /**
         * Searched anywhere in the lowercased link, and "onadd" is tried before "add".
         */
        private val AUTOROUTING_PREFIXES = listOf("://autorouting/onadd/", "://autorouting/add/")
        private val PROXY_SCHEMES = listOf(
            "vless://", "vmess://", "trojan://", "ss://", "awg://", "amneziawg://", "vpn://",
            "hysteria2://", "hy2://", "socks://", "socks5://", "wireguard://", "wg://",
        )

        val linkParser = LinkParser

        fun rewriteGithubUrl(url: String): String = RoutingAutoUpdater.buildRawGitHubUrl(url)

        private fun isSubscriptionUrl(text: String): Boolean =
            text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)

        /**
         * What an `incy://` link other than a routing, share or backup link carries after its
         * action: a URL or server links, given plain, URL-encoded or in Base64; null otherwise.
         */
        fun decodeProfile(line: String): String? {
            val text = line.trim()
            val lower = text.lowercase()
            if (!lower.startsWith("incy://")) return null
            if (lower.startsWith("incy://crypt1/") || lower.startsWith("incy://backup/") ||
                lower.startsWith("incy://autorouting/") || RoutingAutoUpdater.extractRoutingUrl(text) != null
            ) return null
            val raw = text.substring("incy://".length).substringAfter('/', "").trim()
            if (raw.isEmpty()) return null
            // Malformed escapes leave the raw text in use.
            val plain = try { URLDecoder.decode(raw, "UTF-8").trim() } catch (_: IllegalArgumentException) { raw }
            if ("://" in plain) return plain
            // The Base64 attempt uses the raw text, and its result is accepted only if it contains
            // "://".
            return linkParser.decodeBase64(raw)?.trim()?.takeIf { "://" in it }
        }
    }
}
