package llc.itdev.incy.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.LogRedactor
import llc.itdev.incy.util.NetworkProbe
import llc.itdev.incy.util.ParallelProbe
import org.json.JSONObject

/**
 * Owns ping-preparation state.
 */
class PingPreparer(
    private val configRepo: RoutingProfileRepository,
    private val serverRepo: SubscriptionRepository,
    private val preferences: PreferencesManager,
) {
    private val lock = Mutex()
    /**
     * Holds the last prepared link with the time it was prepared, in epoch milliseconds; it is
     * read and written only under lock.
     */
    private var lastResult: Pair<String, Long>? = null

    private companion object

    suspend fun collectTags(
        config: VLESSConfig,
    ): List<String> {
        val fullConfig = config.fullConfig
        val tags = if (fullConfig == null) {
            // Without a full JSON config, the single link built from the config fields is the only
            // tag.
            listOf(ConfigParser.buildLink(config))
        } else {
            val json = org.json.JSONObject(fullConfig)
            val balancers = json.optJSONObject("routing")?.optJSONArray("balancers")
            // A config counts as monitored when it has an observatory section or at least one
            // routing balancer; only then is every balancer link probed.
            val hasMonitoring = json.has("observatory") ||
                json.has("burstObservatory") ||
                (balancers?.length() ?: 0) > 0
            if (!hasMonitoring) listOf(ConfigParser.primaryLink(fullConfig))
            else ConfigParser.balancerLinks(fullConfig)
        }
        // Each tag is prepared one after another, so a shared link is reused from the 30-second
        // cache; distinct() then drops duplicate tags while keeping first-seen order.
        return tags.map { tag -> fetchOnIo(config, tag) }.distinct()
    }

    suspend fun measurePing(
        config: VLESSConfig,
        protocol: String,
        timeoutMs: Int,
        label: String,
        alias: String = config.address,
    ): Int? {
        return when (protocol) {
            "proxy_get", "proxy_head", "incy" -> {
                PingLogger.log(
                    "PING",
                    "preparing protocol=${LogRedactor.redactUrls(protocol)} " +
                        "timeoutMs=$timeoutMs fullConfig=${config.fullConfig != null}",
                )
                val prepared = try {
                    collectTags(config)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only a fixed phrase or the exception class name reaches the log, never the
                    // raw message.
                    val safeError = when (e.message) {
                        "Ping geo files are missing or unreadable" -> "geo files missing or unreadable"
                        else -> e::class.java.simpleName
                    }
                    PingLogger.log("PING", "preparation failed: $safeError")
                    return null
                }
                // timeoutMs is cut down to whole seconds, so 2500 becomes 2 and any value below
                // 1000 becomes 0.
                ParallelProbe.raceForPositive(
                    fallbacks = prepared,
                    timeoutSec = timeoutMs / 1000,
                ) { tag, tagTimeoutMs ->
                    NetworkProbe.probeAsync(
                        host = config.address,
                        port = config.port,
                        prot = config.network,
                        fullConfig = config.fullConfig,
                        timeoutMs = tagTimeoutMs,
                        targetAliases = alias,
                        protocol = protocol,
                        outboundTag = tag,
                        label = label,
                    )
                }
            }
            else -> NetworkProbe.probeAsync(
                host = config.address,
                port = config.port,
                prot = config.network,
                fullConfig = config.fullConfig,
                timeoutMs = timeoutMs,
                targetAliases = alias,
                protocol = protocol,
                outboundTag = null,
                label = label,
            )
        }
    }

    suspend fun fetchOnIo(
        config: VLESSConfig,
        link: String,
    ): String = withContext(Dispatchers.IO) {
        // Links that need no ping config are returned as they are, without taking the lock.
        if (!configRepo.requiresPingConfig(link)) return@withContext link
        // The mutex serialises preparation so two callers cannot build the ping config at once or
        // race on lastResult.
        lock.withLock {
            val now = System.currentTimeMillis()
            // Reuse the last prepared link for a short while
            lastResult?.let { (oldLink, oldTime) ->
                if (oldLink == link && now - oldTime < 30_000) return@withContext ConfigParser.pingTag(link)
            }
            // Any failure while building the ping config falls back to the unprepared link instead
            // of throwing, and lastResult is left unchanged so the next call retries.
            runCatching {
                ConfigParser.readM(
                    link = link,
                    port = preferences.getSocksPort(),
                    json = preferences.isSendRemarksEnabled(),
                    template = configRepo.ctx(),
                    cfg = config,
                    protocolMode = "ping",
                )
                ConfigParser.pingTag(link).also { result ->
                    lastResult = link to now
                    PingLogger.log("PING", "preparing geo config completed")
                }
            }.getOrDefault(link)
        }
    }
}
