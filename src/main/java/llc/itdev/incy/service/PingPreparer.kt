/*
 * Prepares proxy configurations for latency probes and runs those probes, for one server or for a
 * list. measurePing chooses the route by protocol. Proxy modes go through collectTags, which turns
 * a server's config into one or more links and passes each through fetchOnIo; other modes probe
 * the address directly. fetchOnIo builds the ping config under a mutex and caches the last link
 * for 30 seconds. geoPingConfig then picks a readable geo directory under a second mutex, syncing
 * geo files when needed, and pingAll spreads measurePing over a list with a bounded number of
 * workers.
 */
package llc.itdev.incy.service

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.util.LogRedactor
import llc.itdev.incy.util.NetworkProbe
import llc.itdev.incy.util.ParallelProbe
import llc.itdev.incy.util.mapConcurrent
import org.json.JSONObject

/**
 * Owns ping-preparation state.
 */
class PingPreparer(
    private val configRepo: RoutingProfileRepository,
    private val serverRepo: SubscriptionRepository,
    private val preferences: PreferencesManager,
) {
    /**
     * Serializes fetchOnIo, so lastResult and lastPrepared are always read and written together.
     */
    private val lock = Mutex()
    /**
     * The link last prepared and the time its build started, in epoch milliseconds; it is set only
     * after a build succeeds.
     */
    private var lastResult: Pair<String, Long>? = null
    /** The ping config prepared for [lastResult]'s link. */
    private var lastPrepared: String? = null
    /**
     * Serializes geoPingConfig's directory checks and syncs, and guards lastGeoUpdateFailure.
     */
    private val geoPingMutex = Mutex()
    /** The geo directory whose last update failed, with the time of the failure. */
    private var lastGeoUpdateFailure: Pair<String, Long>? = null

    /**
     * Returns the prepared link or links to probe for a server, with duplicates removed after
     * preparation. Links are prepared one after another, and any failure from fetchOnIo propagates
     * to the caller.
     */
    suspend fun collectTags(
        config: VLESSConfig,
    ): List<String> {
        val fullConfig = config.fullConfigJson
        // Without a full JSON config, the only link is the one built from the config's fields.
        val tags = if (fullConfig == null) {
            listOf(ConfigParser.buildLink(config))
        } else {
            val json = org.json.JSONObject(fullConfig)
            val balancers = json.optJSONObject("routing")?.optJSONArray("balancers")
            // Observatory sections or at least one balancer mean several outbounds can serve, so
            // each balancer link is probed; otherwise only the primary link is probed.
            val hasMonitoring = json.has("observatory") ||
                json.has("burstObservatory") ||
                (balancers?.length() ?: 0) > 0
            if (!hasMonitoring) listOf(ConfigParser.primaryLink(fullConfig))
            else ConfigParser.balancerLinks(fullConfig)
        }
        return tags.map { tag -> fetchOnIo(config, tag) }.distinct()
    }

    suspend fun measurePing(
        config: VLESSConfig,
        protocol: String,
        timeoutMs: Int,
        label: String,
        alias: String = config.address,
    ): Int? {
        // Returns the latency or null. The three proxy modes race the prepared links, and every
        // other protocol probes the server directly with the full timeout.
        return when (protocol) {
            "proxy_get", "proxy_head", "incy" -> {
                FileLogger.write(
                    "PING",
                    "preparing protocol=${LogRedactor.redactUrls(protocol)} " +
                        "timeoutMs=$timeoutMs fullConfig=${config.fullConfigJson != null}",
                )
                val prepared = try {
                    collectTags(config)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the known geo-file message is logged as text. Any other error is logged
                    // by its class name alone, so exception messages never reach the log.
                    val safeError = when (e.message) {
                        "Ping geo files are missing or unreadable" -> "geo files missing or unreadable"
                        else -> e::class.java.simpleName
                    }
                    FileLogger.write("PING", "preparation failed: $safeError")
                    return null
                }
                ParallelProbe.raceForPositive(
                    fallbacks = prepared,
                    timeoutSec = timeoutMs / 1000,
                ) { tag, tagTimeoutMs ->
                    NetworkProbe.probeAsync(
                        serverIp = config.address,
                        port = config.port,
                        sni = null,
                        rawJson = config.fullConfigJson,
                        timeoutMs = tagTimeoutMs,
                        fallbackIp = alias,
                        mode = protocol,
                        proxyJson = tag,
                        pingUrl = label,
                    )
                }
            }
            else -> NetworkProbe.probeAsync(
                serverIp = config.address,
                port = config.port,
                sni = null,
                rawJson = config.fullConfigJson,
                timeoutMs = timeoutMs,
                fallbackIp = alias,
                mode = protocol,
                proxyJson = null,
                pingUrl = label,
            )
        }
    }

    suspend fun fetchOnIo(
        config: VLESSConfig,
        link: String,
    ): String = withContext(Dispatchers.IO) {
        // Links that need no ping config are returned unchanged, without taking the lock.
        if (!configRepo.requiresPingConfig(link)) return@withContext link
        lock.withLock {
            // The time is read before the build, so the 30-second window counts from when the
            // build started. A link prepared at t=0 and asked for again at 29,999 ms is reused; at
            // 30,000 ms it is rebuilt.
            val now = System.currentTimeMillis()
            // Reuse the last prepared link for a short while
            lastResult?.let { (oldLink, oldTime) ->
                if (oldLink == link && now - oldTime < 30_000) lastPrepared?.let { return@withContext it }
            }
            // A failure while building the ping config, geo files included, is thrown to the
            // caller, and lastResult is left unchanged so the next call retries.
            val built = ConfigParser.readM(
                link = link,
                port = preferences.getSocksPort(),
                json = preferences.isSendRemarksEnabled(),
                template = configRepo.ctx(),
                cfg = config,
                protocolMode = "ping",
            )
            // The cache is updated only when both readM and geoPingConfig succeed.
            geoPingConfig(built, config).also { result ->
                lastResult = link to now
                lastPrepared = result
                FileLogger.write("PING", "preparing geo config completed")
            }
        }
    }

    /**
     * Pings [configs] in parallel (4 at once through the proxy modes, 10 otherwise; direct modes
     * resolve the hosts first) and hands each id with its latency, -1 for none, to [onResult].
     */
    suspend fun pingAll(
        configs: List<VLESSConfig>,
        protocol: String,
        timeoutMs: Int,
        label: String,
        onResult: suspend (String, Int) -> Unit,
    ): List<Pair<String, Int>> {
        // Direct modes resolve all hosts in one batch up front. An address missing from the result
        // falls back to the address itself as the alias.
        val viaProxy = protocol in listOf("proxy_get", "proxy_head", "incy")
        val ips = if (viaProxy) emptyMap() else NetworkProbe.resolveHosts(configs.map { it.address })
        return mapConcurrent(
            list = configs,
            workerCount = if (viaProxy) 4 else 10,
            transform = { config ->
                config.id to (measurePing(config, protocol, timeoutMs, label, ips[config.address] ?: config.address) ?: -1)
            },
            onResult = { (id, latency) -> onResult(id, latency) },
        )
    }

    /**
     * Returns the prepared JSON with _incyPingGeoDirectory set to a readable geo directory, or
     * with that key removed when no geo rule is used. It throws IllegalStateException when no
     * directory can be found or made readable.
     */
    private suspend fun geoPingConfig(
        preparedJson: String,
        config: VLESSConfig,
    ): String {
        fun isGeoFileReadable(file: File): Boolean = GeoFilesChecker.hasGeoFiles(file)

        val json = JSONObject(preparedJson)
        // The key is dropped first, so a value already in the input never survives, even on the
        // early return.
        json.remove("_incyPingGeoDirectory")
        val geoMarkers = listOf("geosite:", "geoip:", "ext:", "ext-ip:", "ext-domain:")
        // The check is a plain text search over the whole JSON, so a marker in any string counts,
        // not only in routing rules.
        if (geoMarkers.none { marker -> preparedJson.contains(marker) }) {
            return json.toString()
        }
        geoPingMutex.withLock {
            val subscription = config.subscriptionId?.let { serverId ->
                serverRepo.subscriptionFlow(serverId).first()
            }
            val subscriptionProfile = subscription?.routingProfileName?.let { profileName ->
                configRepo.findProfileByKeyOrName(subscription.id, profileName)
            }
            // A profile named by the server's subscription wins over the active profile.
            val activeProfile = when {
                subscriptionProfile != null -> subscriptionProfile
                // Without a profile of the subscription, the active profile is used only when
                // the preference flag is on.
                !preferences.observeFlag().first() -> null
                else -> configRepo.activeProfile.first()
            }
            // A profile with custom geo sources only uses its own geo directory
            val geoSourceProfile = activeProfile?.takeIf { profile ->
                (profile.geoipUrl.isNotBlank() &&
                    profile.geoipUrl != "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat") ||
                    (profile.geositeUrl.isNotBlank() &&
                        profile.geositeUrl != "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat")
            }
            val profileGeoDir = activeProfile?.let { profile -> configRepo.geoDirFor(profile) }
            if (geoSourceProfile != null) {
                if (profileGeoDir != null && !isGeoFileReadable(profileGeoDir)) {
                    // After a failed update of this directory, do not retry within a minute
                    val lastFailure = lastGeoUpdateFailure
                        ?.takeIf { it.first == profileGeoDir.path }
                        ?.second
                    // A sync is attempted when no failure is recorded for this directory, or when
                    // the last failure is not between 0 and 59,999 ms ago. A failure 30 s ago
                    // throws without syncing; one 61 s ago, or one stamped in the future, allows a
                    // retry.
                    if (lastFailure == null || System.currentTimeMillis() - lastFailure !in 0L until 60_000L) {
                        val result = configRepo.syncGeoFiles(geoSourceProfile)
                        if (result.isSuccess) {
                            lastGeoUpdateFailure = null
                        }
                        if (result.isFailure) {
                            lastGeoUpdateFailure = profileGeoDir.path to System.currentTimeMillis()
                        }
                        // Rethrows the sync failure after it has been recorded.
                        result.getOrThrow()
                    } else {
                        throw IllegalStateException("Ping geo files are missing or unreadable")
                    }
                }
            } else if (profileGeoDir == null || !isGeoFileReadable(profileGeoDir)) {
                // Without custom sources, a missing or unreadable profile directory triggers the
                // shared geo-file setup.
                configRepo.ensureGeoFiles()
            }
            val binGeoDir = AppPaths.binDir
            val defaultGeoDir = configRepo.geoDirOrDefault(null)
            // Custom-source profiles never fall back to shared directories. Other profiles try the
            // profile directory, then the app binary directory, then the default geo directory, in
            // that order.
            val geoCandidates = if (geoSourceProfile != null) {
                listOfNotNull(profileGeoDir)
            } else {
                listOfNotNull(profileGeoDir, binGeoDir, defaultGeoDir)
            }
            val geoDir = geoCandidates.firstOrNull { directory -> isGeoFileReadable(directory) }
                ?: throw IllegalStateException("Ping geo files are missing or unreadable")
            // The canonical path is stored so the consumer gets an absolute path with no relative
            // parts.
            json.put("_incyPingGeoDirectory", geoDir.canonicalPath)
        }
        return json.toString()
    }

    /**
     * Builds a probe function that takes a ping URL and a timeout in seconds, so 5 becomes 5000
     * ms, and returns the latency or -1 when the probe gives none.
     */
    private fun pingViaProxy(
        config: VLESSConfig,
        reportTag: String,
        reportServerId: String,
        reportServerName: String,
    ): suspend (String, Int) -> Int = { url, timeoutSeconds ->
        NetworkProbe.probeAsync(
            serverIp = config.address,
            port = config.port,
            sni = config.sni,
            rawJson = config.fullConfigJson,
            timeoutMs = timeoutSeconds * 1000,
            fallbackIp = null,
            mode = "proxy_get",
            proxyJson = reportTag,
            pingUrl = url,
        ) ?: -1
    }
}
