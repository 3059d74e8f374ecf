package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.util.NetworkProbe
import org.json.JSONObject

/**
 * Prepares ping configs with a readable geo directory and probes servers through the proxy.
 */
class PingPreparer {

    private suspend fun geoPingConfig(
        preparedJson: String,
        config: VLESSConfig,
    ): String {
        fun isGeoFileReadable(file: File): Boolean = PingGeoFiles.isReadable(file)

        val json = JSONObject(preparedJson)
        // The marker is always stripped first, so a stale directory from the prepared config never
        // survives.
        json.remove("_incyPingGeoDirectory")
        val geoMarkers = listOf("geosite:", "geoip:", "ext:", "ext-ip:", "ext-domain:")
        // Configs without geo references need no directory and skip the lock and any file sync.
        if (geoMarkers.none { marker -> preparedJson.contains(marker) }) {
            return json.toString()
        }
        // Holding the mutex keeps concurrent pings from syncing the same geo directory or racing
        // on the failure record.
        geoPingMutex.withLock {
            val subscription = config.subscriptionId?.let { serverId ->
                serverRepo.subscriptionFlow(serverId).first()
            }
            val subscriptionProfile = subscription?.routingProfileName?.let { profileName ->
                configRepo.findProfileByKeyOrName(subscription.id, profileName)
            }
            val activeProfile = when {
                config.security != null -> subscriptionProfile
                // Without a subscription security setting, the active profile is used only when
                // the preference flag is on.
                !preferences.observeFlag().first() -> null
                else -> configRepo.getActiveProfile().first()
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
                    // Retries when no failure is recorded for this directory, or the recorded one
                    // is a minute old or more. A negative elapsed time after a clock change also
                    // falls outside the range and retries.
                    if (lastFailure == null || System.currentTimeMillis() - lastFailure !in 0L until 60_000L) {
                        val result = configRepo.syncGeoFiles(geoSourceProfile)
                        if (result.isSuccess) {
                            lastGeoUpdateFailure = null
                        }
                        if (result.isFailure) {
                            lastGeoUpdateFailure = profileGeoDir.path to System.currentTimeMillis()
                        }
                        // Rethrows a failed sync after recording it, so this ping fails and calls
                        // within the next minute fail fast.
                        result.getOrThrow()
                    } else {
                        throw IllegalStateException("Ping geo files are missing or unreadable")
                    }
                }
            } else if (profileGeoDir == null || !isGeoFileReadable(profileGeoDir)) {
                configRepo.ensureGeoFiles()
            }
            val binGeoDir = AppPaths.binDir
            val defaultGeoDir = configRepo.geoDirOrDefault(null)
            val geoCandidates = if (geoSourceProfile != null) {
                // A profile with custom sources never falls back to bundled or default geo files,
                // which could hold different rules.
                listOfNotNull(profileGeoDir)
            } else {
                listOfNotNull(profileGeoDir, binGeoDir, defaultGeoDir)
            }
            val geoDir = geoCandidates.firstOrNull { directory -> isGeoFileReadable(directory) }
                ?: throw IllegalStateException("Ping geo files are missing or unreadable")
            // The canonical path gives the key an absolute directory with links resolved.
            json.put("_incyPingGeoDirectory", geoDir.canonicalPath)
        }
        return json.toString()
    }

    private fun pingViaProxy(
        config: VLESSConfig,
        reportTag: String,
        reportServerId: String,
        reportServerName: String,
    ): suspend (String, Int) -> Int = { url, timeoutSeconds ->
        NetworkProbe.probe(
            config.address,
            config.port,
            config.userId,
            config.security,
            timeoutSeconds * 1000,
            reportTag,
            reportServerId,
            url,
            reportServerName,
        )
    }

}
