/*
 * Keeps routing profiles current in the background. A single loop in a shared IO scope waits 15
 * seconds, then runs an update cycle every 30 minutes. Each cycle first syncs geo files for due
 * profiles, with a per-profile FailureTracker deciding whether a retry happens. It then
 * re-downloads profiles whose source URL is due. updateProfileFromUrl fetches, unwraps and parses
 * the remote routing content, merges it with the stored profile, saves it and syncs geo files when
 * needed.
 */
package llc.itdev.incy.service

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.util.HttpDownloader

class RoutingAutoUpdater(
    private val repository: RoutingProfileRepository
) {
    /**
     * SupervisorJob keeps a failing child, such as one downloadSubscriptionGeo launch, from
     * cancelling the update loop or other launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var updateJob: Job? = null
    private val geoRetryTracker = FailureTracker()

    /**
     * Start the periodic routing update checker.
     */
    fun start() {
        // A second start() while the loop is running does nothing, so only one periodic loop
        // exists per instance.
        if (updateJob?.isActive == true) return
        println("[RoutingAutoUpdater] Starting")

        updateJob = scope.launch {
            delay(15_000) // Initial delay: 15 seconds after startup

            // The loop ends once the job is cancelled; the delay also throws on cancellation.
            while (isActive) {
                runUpdateCycle()
                delay(30 * 60_000L)
            }
        }
    }

    /**
     * Runs the geo pass before the source-URL pass. Any exception escaping either pass is caught
     * and printed, so the periodic loop keeps running for the next cycle.
     */
    suspend fun runUpdateCycle() {
        try {
            val profiles = repository.profiles.first()
            val managedProfiles = profiles.filter { it.hasSourceURL() && it.needsSourceUpdate() }

            val geoDueProfiles =
                profiles.filter { it.needsGeoUpdate() }
            // Forget retry state of profiles that are no longer due
            geoRetryTracker.retainKeys(geoDueProfiles.map { profileKey(it) }.toSet())
            for (profile in geoDueProfiles) {
                // Stops the geo pass between profiles after cancellation; without it, the
                // remaining profiles would still be synced.
                coroutineContext.ensureActive()
                val key = profileKey(profile)
                // Profiles the tracker currently refuses are skipped this cycle and reconsidered
                // in later cycles.
                if (!geoRetryTracker.isRetryAllowed(key)) continue
                // syncGeoFiles returns a Result. Success clears the key's failure record and
                // failure adds to it, which drives isRetryAllowed next time.
                repository.syncGeoFiles(profile, ignoreMtime = true)
                    .onSuccess { geoRetryTracker.clearFailure(key) }
                    .onFailure { geoRetryTracker.recordFailure(key) }
            }

            println("[RoutingAutoUpdater] Checking ${managedProfiles.size} profiles for updates")

            for (profile in managedProfiles) {
                // The per-profile catch lets one failed download leave the remaining profiles to
                // be updated.
                try {
                    updateProfileFromUrl(profile)
                } catch (e: Exception) {
                    println("[RoutingAutoUpdater] Failed to update '${profile.name}': ${e.message}")
                }
            }
        } catch (e: Exception) {
            println("[RoutingAutoUpdater] Update cycle failed: ${e.message}")
        }
    }
    
    /**
     * Download geo files for a subscription in the background.
     */
    fun downloadSubscriptionGeo(profile: RoutingProfile) {
        // Only subscription-backed profiles proceed; without a subscription id nothing is
        // launched.
        val key = profile.providerSubscriptionId
            ?: return
        scope.launch {
            val active = repository.findProfileByKeyOrName(
                key,
                null
            ) ?: return@launch
            // If the stored profile's geo URLs differ from the ones given, the profile changed
            // after this call, and the download is dropped.
            if (active.geoipUrl != profile.geoipUrl ||
                active.geositeUrl != profile.geositeUrl
            ) return@launch
            repository.syncGeoFiles(active, skipIfProfileChanged = true)
                .onFailure {
                    AppLogger.warn(
                        "RoutingAutoUpdater",
                        "Subscription geo download failed: ${it.javaClass.simpleName}"
                    )
                }
        }
    }
    
    /**
     * Changing the name or either geo URL yields a new key, e.g. "A|u1|u2" becoming "A|u3|u2".
     * retainKeys then discards the old retry state.
     */
    private fun profileKey(profile: RoutingProfile): String {
        return "${profile.name}|${profile.geoipUrl}|${profile.geositeUrl}"
    }
    
    /**
     * Update a profile from its HTTP/GitHub URL.
     */
    suspend fun updateProfileFromUrl(
        profile: RoutingProfile
    ) {
        // Callers must pass a profile with a source URL; runUpdateCycle only passes profiles
        // filtered by hasSourceURL.
        val rawUrl = profile.sourceUrl!!
        val url = buildRawGitHubUrl(rawUrl)
        val fetchedProfile = withContext(
            Dispatchers.IO
        ) {
            // runInterruptible lets cancellation interrupt the blocking fetch thread.
            val text = runInterruptible {
                HttpDownloader.fetchText(url)
            }.trim()
            val lowerText = text.lowercase()
            val routingJson = when {
                // The prefix test is case-insensitive, but extraction uses the original text so
                // the payload keeps its case. If no payload is found, withContext yields null and
                // the profile is not changed.
                lowerText.startsWith("incy://") -> {
                    println("[RoutingAutoUpdater] Content is a nested deep link, extracting routing data")
                    extractRoutingUrl(text)
                        ?: return@withContext null
                }
                else -> text
            }
            // JSON is tried first; a share link is the fallback, and if both return null the stored
            // profile is left untouched.
            RoutingProfile.parseJson(routingJson)
                ?: RoutingProfile.decodeShareLink(routingJson)
        } ?: return
        // The stored profile is re-read by name after the download, because it may have changed or
        // been deleted meanwhile.
        val active = repository.profiles.first()
            .firstOrNull { it.name == profile.name }
            ?: return
        // Drops the download if the source URL changed during the fetch, so content from an old
        // URL cannot overwrite the profile.
        if (active.sourceUrl != profile.sourceUrl) return
        // Reattaches the stored subscription to the fetched profile, with "Provider" used when no
        // provider name is stored.
        val preservedSub =
            active.providerSubscriptionId?.let { existingSub ->
                val subName =
                    active.providerName
                        ?: "Provider"
                fetchedProfile.withProvider(
                    existingSub,
                    subName,
                    active.providerGeoUpdateIntervalHours
                )
            } ?: fetchedProfile
        // The fetched content supplies routing rules only; identity, name, source, geo state,
        // timestamps and provider metadata come from the stored profile so the download cannot
        // overwrite them.
        val updatedProfile =
            preservedSub.copy(
                id = active.id,
                name = profile.name,
                geoDataUpdatedAt = active.geoDataUpdatedAt,
                geoipHash = active.geoipHash,
                geositeHash = active.geositeHash,
                geoLastChecked = active.geoLastChecked,
                sourceUrl = active.sourceUrl,
                updateInterval =
                    active.updateInterval,
                sourceLastUpdated = System.currentTimeMillis(),
            )
        repository.saveProfile(updatedProfile)
        println("[RoutingAutoUpdater] Updated '${updatedProfile.name}' from URL")
        // geoChanged compares the stored geo URLs with those from the fetched content.
        val geoChanged =
            active.geoipUrl != updatedProfile.geoipUrl ||
                active.geositeUrl != updatedProfile.geositeUrl
        val geoDir = repository.geoDirFor(active)
        // A blank URL counts as satisfied. For example, a blank geoip URL plus a set geosite URL
        // with geosite.dat missing gives false, so a sync runs.
        val geoFilesPresent =
            (updatedProfile.geoipUrl
                .isBlank() || java.io.File(geoDir, "geoip.dat").exists()) &&
                (
                    updatedProfile.geositeUrl
                        .isBlank() ||
                        java.io.File(geoDir, "geosite.dat").exists()
                )
        // Geo files are downloaded only when a URL changed or an expected file is missing from the
        // stored profile's geo directory.
        if (!geoChanged && geoFilesPresent) return
        // A geo failure is only printed; the profile saved above stays saved.
        try {
            repository.syncGeoFiles(
                updatedProfile
            )
        } catch (e: Exception) {
            println("[RoutingAutoUpdater] Failed to download geo files: ${e.message}")
        }
    }
    
    /**
     * Convert a GitHub blob URL into a raw.githubusercontent.com URL.
     */
    companion object {
    internal fun buildRawGitHubUrl(url: String): String {
        // Strips "/refs/heads/" so github.com/o/r/blob/refs/heads/main/x.json becomes
        // .../blob/main/x.json and matches the pattern.
        val normalizedUrl = url.replace("/refs/heads/", "/")
        val githubPattern = "https?://github\\.com/([^/]+)/([^/]+)/blob/([^/]+)/(.+)".toRegex()
        val match = githubPattern.matchEntire(normalizedUrl)
        return if (match != null) {
            val (owner, repo, ref, path) = match.destructured
            "https://raw.githubusercontent.com/$owner/$repo/$ref/$path"
        } else {
            normalizedUrl
        }
    }
    
    /**
     * Extract the routing data that follows a known routing prefix in a deep link.
     */
    internal fun extractRoutingUrl(deepLink: String): String? {
        // Longer prefixes come first because "://routing/" occurs inside "://routing/onadd/".
        // Testing it first would return "onadd/..." as the payload.
        val prefixes = listOf(
            "://routing/onadd/",
            "://routing/add/",
            "://onadd/",
            "://routing/"
        )
        for (prefix in prefixes) {
            val index = deepLink.lowercase()
                .indexOf(prefix.lowercase())
            if (index < 0) continue
            val payload =
                deepLink.substring(
                    index + prefix.length
                ).trim()
            // An empty payload after one prefix falls through to the next prefix. If none yields
            // data, the result is null.
            if (payload.isNotEmpty()) return payload
        }
        return null
    }
}
}
