/*
 * Keeps the routing profiles, the active profile and the geoip/geosite data files those profiles
 * point at. Each profile is stored as one JSON file in a directory, alongside a marker file that
 * lists removed presets. refresh rebuilds the in-memory list from disk and the built-in presets,
 * and saveProfile, deleteProfile and clearAll all end by calling it, so the flows follow the
 * directory after each write. Profiles with the same pair of geo URLs share one folder named from
 * a hash of those URLs, which syncGeoFiles fills through a staging updater. ensureGeoFiles keeps a
 * default set of geo files available as a fallback.
 */
package llc.itdev.incy.data.config

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.util.HttpDownloader
import llc.itdev.incy.platform.AppPaths

/**
 * The directories default to AppPaths locations; with a null preferencesManager the active profile
 * id is neither restored at startup nor persisted.
 */
class RoutingProfileRepository(
    private val preferencesManager: PreferencesManager? = null,
    private val profilesDir: File = AppPaths.routingDir,
    private val geoDir: File = AppPaths.geoDir,
    private val geoTrimmedDir: File = AppPaths.geoTrimmedDir
) {
    /**
     * prettyPrint indents both saved and exported JSON, ignoreUnknownKeys lets a file with extra
     * fields still decode, and encodeDefaults writes every property even when it equals its
     * default.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Held only by syncGeoFiles, so two syncs never overlap; saveProfile and the other writers do
     * not take it.
     */
    private val profilesMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Taken only by ensureGeoFiles, so the stale check and the fallback download run one caller at
     * a time.
     */
    private val geoMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Holds the leftover presets first, followed by the profiles loaded from disk, in the order
     * refresh builds them.
     */
    private val _profiles = MutableStateFlow<List<RoutingProfile>>(emptyList())
    val profiles: Flow<List<RoutingProfile>> = _profiles

    /**
     * The active profile id as stored; it may name an id that is missing from the list, in which
     * case _activeProfile falls back to the default profile.
     */
    private val _activeName = MutableStateFlow("default")
    val activeName: Flow<String> = _activeName

    private val _activeProfile = MutableStateFlow<RoutingProfile>(RoutingProfile.defaultProfile())
    val activeProfile: Flow<RoutingProfile> = _activeProfile

    init {
        // refresh must run first so that findProfileByName can see the loaded profiles when the
        // saved id is resolved; without preferences the active id stays "default".
        refresh()
        preferencesManager?.activeProfileName?.let { saved ->
            _activeName.value = saved
            _activeProfile.value = findProfileByName(saved) ?: RoutingProfile.defaultProfile()
        }
    }

    /**
     * A preset is dropped when a file with the same id exists, so an edited preset replaces the
     * built-in one, or when its id is in the deleted marker. Example: presets A and B, a file with
     * id B and A marked deleted give only the loaded B.
     */
    fun refresh() {
        val presets = RoutingProfile.builtInProfiles()
        val loaded = loadProfiles()
        val deletedNames = readDeletedNames()
        val loadedIds = loaded.map { it.id }.toSet()
        val leftoverPresets = presets.filter { it.id !in loadedIds && it.id !in deletedNames }
        _profiles.value = leftoverPresets + loaded
    }

    /**
     * Reads every .json file in the directory and silently skips files that fail to read or
     * decode; the order follows listFiles. The extension filter keeps out the marker and
     * saveProfile's .part temp files.
     */
    private fun loadProfiles(): List<RoutingProfile> {
        if (!profilesDir.exists()) return emptyList()
        return profilesDir.listFiles()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { file ->
                try {
                    file.inputStream().buffered().use { input -> json.decodeFromStream<RoutingProfile>(input) }
                } catch (_: Exception) {
                    null
                }
            }
            .orEmpty()
    }

    /**
     * Holds one removed preset id per line; because it lives in the profiles directory, clearAll
     * deletes it along with the profiles.
     */
    private fun deletedMarkerFile(): File = File(profilesDir, "_deleted.txt")

    private fun readDeletedNames(): Set<String> {
        return try {
            // Blank lines are ignored, and a read error counts as no deletions.
            if (deletedMarkerFile().exists()) deletedMarkerFile().readLines().filter { it.isNotBlank() }.toSet()
            else emptySet()
        } catch (_: Exception) { emptySet() }
    }

    /**
     * Errors are swallowed, so if this write fails the preset comes back on the next refresh.
     */
    private fun appendDeletedName(name: String) {
        try {
            profilesDir.mkdirs()
            deletedMarkerFile().appendText(name + "\n")
        } catch (_: Exception) { }
    }

    private fun findProfileByName(name: String): RoutingProfile? {
        // Matches on id, not on the profile's name field.
        return _profiles.value.firstOrNull { it.id == name }
    }

    /** A ping takes the active profile's rules, and needs its geo files, only while routing is on. */
    suspend fun requiresPingConfig(link: String): Boolean =
        preferencesManager?.observeFlag()?.first() == true

    /** The profile a ping config is built with. */
    fun ctx(): RoutingProfile = _activeProfile.value

    fun findProfileByKeyOrName(key: String, name: String?): RoutingProfile? {
        // A subscription key match wins; failing that, only profiles without a subscription id are
        // compared by name.
        return _profiles.value.firstOrNull { it.providerSubscriptionId == key }
            ?: _profiles.value.firstOrNull { it.providerSubscriptionId == null && it.name == name }
    }

    suspend fun setActiveName(value: String) {
        // Both flows change together; an unknown id is kept as the name but yields the default
        // profile, and the choice is persisted afterwards.
        _activeName.value = value
        _activeProfile.value = findProfileByName(value) ?: RoutingProfile.defaultProfile()
        preferencesManager?.setActiveProfileName(value)
    }

    suspend fun saveProfile(profile: RoutingProfile) {
        withContext(Dispatchers.IO) {
            profilesDir.mkdirs()
            val existing = _profiles.value.firstOrNull { it.id == profile.id }
            // When a profile with this id already exists, its geo files are copied to the folder
            // for the new URLs before writing, so a URL edit does not start from an empty folder.
            if (existing != null) copyGeoFiles(existing, profile)
            val toSave = existing?.let { profile.withGeoSourcesFrom(it) } ?: profile
            val file = File(profilesDir, "${toSave.id}.json")

            HttpDownloader.deleteStaleParts(profilesDir, toSave.id)

            // The JSON goes into a hidden temp file in the same directory and is then moved
            // atomically over <id>.json, so loadProfiles never decodes a half-written file.
            val tmp = File.createTempFile(".${toSave.id}.", ".part", profilesDir)
            try {
                tmp.outputStream().buffered().use { out ->
                    json.encodeToStream(toSave, out)
                }
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                // After a successful move this delete finds nothing; after a failure it removes
                // the partial temp file.
                tmp.delete()
            }
            refresh()
            // Done after refresh so activeProfile picks up the new contents when the saved profile
            // is the active one.
            if (_activeName.value == toSave.id) {
                _activeProfile.value = toSave
            }
        }
    }

    suspend fun upsertProfile(profile: RoutingProfile) {
        // Matches by isSameProfile rather than by id and reuses the stored id, so the incoming
        // profile overwrites the matched file instead of adding a second one.
        val existing = _profiles.value.firstOrNull { it.isSameProfile(profile) }
        if (existing != null) {
            saveProfile(profile.copy(id = existing.id))
        } else {
            saveProfile(profile)
        }
    }

    /**
     * Always saves. The returned flag tells whether the geo URLs differ from those of the matched
     * profile, and it is true for a new profile.
     */
    suspend fun saveProfileIfChanged(profile: RoutingProfile, makeActive: Boolean): Boolean {
        val existing = _profiles.value.firstOrNull { it.isSameProfile(profile) }

        val geoChanged = if (existing != null) {
            (existing.geoipUrl != profile.geoipUrl || existing.geositeUrl != profile.geositeUrl)
        } else {
            true
        }

        val targetId = if (existing != null) {
            val sameGeo = existing.geoipUrl == profile.geoipUrl && existing.geositeUrl == profile.geositeUrl
            // The geo source, hashes and creation time carry over from the stored profile; the geo
            // update time is kept only when both URLs are unchanged.
            saveProfile(profile.copy(
                id = existing.id,
                geoSource = existing.geoSource,
                geoipHash = existing.geoipHash,
                geositeHash = existing.geositeHash,
                createdAt = existing.createdAt,
                geoDataUpdatedAt = if (sameGeo) existing.geoDataUpdatedAt else null
            ))
            existing.id
        } else {
            // A new profile gets a random id and is never marked built-in.
            val newId = UUID.randomUUID().toString()
            saveProfile(profile.copy(id = newId, isBuiltIn = false))
            newId
        }
        // Activation comes after the save so that findProfileByName already sees the new id.
        if (makeActive) setActiveName(targetId)
        return geoChanged
    }

    suspend fun duplicateProfile(id: String): RoutingProfile? {
        val src = findProfileByName(id) ?: return null
        val baseName = "${src.name} (копия)"
        // The new name is made unique against the trimmed existing names by adding a fixed suffix
        // and then a counter from 2. If the suffixed name and the same name with " 2" both exist,
        // " 3" is used.
        val existingNames = _profiles.value.map { it.name.trim() }.toSet()
        val newName = if (baseName !in existingNames) baseName
        else {
            var i = 2
            while ("$baseName $i" in existingNames) i++
            "$baseName $i"
        }
        // Clearing the subscription id and source URL keeps findProfileByKeyOrName from ever
        // matching the copy by key.
        val dup = src.copy(
            id = java.util.UUID.randomUUID().toString(),
            name = newName,
            isBuiltIn = false,
            providerSubscriptionId = null,
            sourceUrl = null
        )
        saveProfile(dup)
        return dup
    }

    suspend fun deleteProfile(id: String) {
        withContext(Dispatchers.IO) {
            File(profilesDir, "$id.json").delete()
            // Only preset ids go into the marker, since a user profile has no built-in copy to
            // come back; geo files are then removed only if no remaining profile uses geo URLs.
            if (RoutingProfile.builtInProfiles().any { it.id == id }) appendDeletedName(id)
            refresh()
            cleanupGeoFiles()
        }
    }

    suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            // Deleting every file, the marker included, brings all presets back on the following
            // refresh; the active selection is reset to "default" and persisted.
            profilesDir.listFiles()?.forEach { it.delete() }
            _activeName.value = "default"
            _activeProfile.value = RoutingProfile.defaultProfile()
            preferencesManager?.setActiveProfileName("default")
            refresh()
        }
    }

    fun exportProfile(name: String): String? {
        // Returns the pretty-printed JSON of the profile with that id, or null when there is none.
        val profile = findProfileByName(name) ?: return null
        return json.encodeToString(RoutingProfile.serializer(), profile)
    }

    fun getGeoIpLastModified(): Long? {
        // Looks only in the default geo directory and ignores the per-profile folders.
        val f = File(geoDir, "geoip.dat")
        return if (f.exists()) f.lastModified() else null
    }

    fun geoDirFor(profile: RoutingProfile): File {
        // The folder name is the first 3 bytes of SHA-256 over geoipUrl followed by geositeUrl,
        // written as 6 lowercase hex digits, so bytes 0x0a 0xff 0x01 give "0aff01". The folder
        // sits in geo_profiles beside the default geo directory.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest((profile.geoipUrl + profile.geositeUrl).toByteArray(Charsets.UTF_8))
            .take(3).joinToString("") { "%02x".format(it) }
        return File(geoDir.parentFile, "geo_profiles/$hash")
    }

    fun geoDirOrDefault(profile: RoutingProfile?): File {
        if (profile != null) {
            val custom = geoDirFor(profile)
            // The profile folder counts only when it holds both files; otherwise the default geo
            // directory is returned.
            if (File(custom, "geoip.dat").exists() && File(custom, "geosite.dat").exists()) {
                return custom
            }
        }
        return geoDir
    }

    fun hasGeoFiles(): Boolean {
        // Checks, in order, the active profile geo path, the bundled binaries directory and the
        // default geo directory, and returns true as soon as one of them holds both files.
        val customPath = AppPaths.activeProfileGeoPath
        if (customPath != null) {
            val dir = File(customPath)
            if (File(dir, "geoip.dat").exists() && File(dir, "geosite.dat").exists()) return true
        }
        val bundledDir = AppPaths.binDir
        if (File(bundledDir, "geoip.dat").exists() && File(bundledDir, "geosite.dat").exists()) return true
        val downloaded = File(geoDir, "geoip.dat").exists() && File(geoDir, "geosite.dat").exists()
        if (downloaded) return true
        return false
    }

    suspend fun ensureGeoFiles() = withContext(Dispatchers.IO) {
        geoMutex.withLock {
            // Delete downloaded geo files that are much smaller than the bundled ones
            val bundledDir = AppPaths.binDir
            // The size check runs before hasGeoFiles, so a truncated download it deletes then
            // counts as missing.
            listOf("geoip.dat", "geosite.dat").forEach { name ->
                val downloaded = File(geoDir, name)
                val bundled = File(bundledDir, name)
                // The threshold is 80% in integer arithmetic: with a bundled file of 10,000,000
                // bytes, a download under 8,000,000 bytes is deleted.
                if (downloaded.exists() && bundled.exists() && downloaded.length() < bundled.length() * 80 / 100) {
                    println("[RoutingProfileRepository] Deleting stale $name (${downloaded.length()} bytes vs bundled ${bundled.length()})")
                    downloaded.delete()
                }
            }

            // Only download if no geo files are available anywhere
            if (!hasGeoFiles()) {
                geoDir.mkdirs()
                val defaults = mapOf(
                    "geoip.dat" to RoutingProfile.defaultProfile().geoipUrl,
                    "geosite.dat" to RoutingProfile.defaultProfile().geositeUrl
                )
                defaults.forEach { (name, url) ->
                    val target = File(geoDir, name)
                    // Each file is fetched only if it is missing, and a failed download is logged
                    // rather than thrown, so the other file still gets its attempt.
                    if (!target.exists()) {
                        try {
                            println("[RoutingProfileRepository] Auto-downloading $name from $url")
                            HttpDownloader.downloadFile(url, target)
                            println("[RoutingProfileRepository] $name downloaded (${target.length()} bytes)")
                        } catch (e: Exception) {
                            println("[RoutingProfileRepository] Failed to auto-download $name: ${e.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns success(true) when at least one file was downloaded, success(false) when nothing
     * changed or the skip check applied, and failure for any other error.
     */
    suspend fun syncGeoFiles(
        profile: RoutingProfile,
        ignoreMtime: Boolean = false,
        skipIfProfileChanged: Boolean = false
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        profilesMutex.withLock {
            try {
                // Because the match uses isSameProfile, the cached hashes and previous geo source
                // come from the stored copy, not from the argument.
                val currentProfile = _profiles.value.firstOrNull { it.isSameProfile(profile) }
                if (skipIfProfileChanged) {
                    // A profile that was removed, or whose id or URLs were edited since the caller
                    // read it, ends the sync with success(false) and no network access.
                    if (currentProfile == null ||
                        currentProfile.id != profile.id ||
                        currentProfile.geoipUrl != profile.geoipUrl ||
                        currentProfile.geositeUrl != profile.geositeUrl) {
                        return@withLock Result.success(false)
                    }
                }

                val targetGeoDir = geoDirFor(profile)
                targetGeoDir.mkdirs()

                // Downloads are staged in the updater's temp dir
                GeoFileUpdater(targetGeoDir).use { updater ->
                    val changedFiles = mutableListOf<String>()
                    val cachedGeoipHash = currentProfile?.geoipHash
                    val cachedGeositeHash = currentProfile?.geositeHash
                    val previousGeoSource = currentProfile?.geoSource
                    val currentGeoSource = profile.geoSource
                    var geoipHash = cachedGeoipHash
                    var geositeHash = cachedGeositeHash
                    var anyChanged = false

                    // A blank URL skips that file, which keeps its cached hash.
                    if (profile.geoipUrl.isNotBlank()) {
                        val geoipResult = downloadGeoFile(profile.geoipUrl, File(updater.tempDir, "geoip.dat"), cachedGeoipHash, currentGeoSource, previousGeoSource, "geoip.dat", ignoreMtime)
                        if (geoipResult.changed) {
                            changedFiles.add("geoip.dat")
                            geoipHash = geoipResult.hash
                            anyChanged = true
                        } else if (geoipResult.hash != null) {
                            geoipHash = geoipResult.hash
                        }
                    }

                    if (profile.geositeUrl.isNotBlank()) {
                        val geositeResult = downloadGeoFile(profile.geositeUrl, File(updater.tempDir, "geosite.dat"), cachedGeositeHash, currentGeoSource, previousGeoSource, "geosite.dat", ignoreMtime)
                        if (geositeResult.changed) {
                            changedFiles.add("geosite.dat")
                            geositeHash = geositeResult.hash
                            anyChanged = true
                        } else if (geositeResult.hash != null) {
                            geositeHash = geositeResult.hash
                        }
                    }

                    // Cancellation is checked before the staged files are applied, so a cancelled
                    // sync applies nothing.
                    coroutineContext.ensureActive()
                    // Matched by the id seen before the download, not isSameProfile, so a profile whose
                    // URLs were edited meanwhile is detected and the staged files are discarded.
                    val afterDownload = _profiles.value.firstOrNull { it.id == currentProfile?.id }
                    // This check is skipped for a profile that was not found before the download.
                    if (currentProfile != null && (afterDownload == null ||
                            afterDownload.geoipUrl != profile.geoipUrl ||
                            afterDownload.geositeUrl != profile.geositeUrl)) {
                        throw IOException("Geo sources changed during download; discarding stale result")
                    }

                    // Apply staged geo files from the temp dir
                    updater.applyUpdate(changedFiles)

                    // Persist updated geo metadata (dates, hashes) to the live profile
                    val latest = _profiles.value.firstOrNull { it.id == currentProfile?.id }
                    // Metadata is saved only while the stored profile still has the same URLs;
                    // otherwise, when ignoreMtime is set, the default geo files get the current
                    // time as their modification time.
                    if (latest != null && latest.geoipUrl == profile.geoipUrl && latest.geositeUrl == profile.geositeUrl) {
                        saveProfile(latest.copy(
                            geoSource = currentGeoSource ?: previousGeoSource,
                            geoipHash = geoipHash,
                            geositeHash = geositeHash,
                            geoDataUpdatedAt = System.currentTimeMillis().toString()
                        ))
                    } else if (ignoreMtime) {
                        // Touch the default geo files
                        val now = System.currentTimeMillis()
                        File(geoDir, "geoip.dat").takeIf { it.exists() }?.setLastModified(now)
                        File(geoDir, "geosite.dat").takeIf { it.exists() }?.setLastModified(now)
                    }

                    Result.success(anyChanged)
                }
            } catch (e: CancellationException) {
                // Rethrown rather than wrapped so the calling coroutine still stops; on the JVM,
                // Kotlin's coroutine cancellation exception is this class.
                throw e
            } catch (e: Exception) {
                // This also turns the IOException thrown above, and any download error, into a
                // failed Result.
                Result.failure(e)
            }
        }
    }

    /**
     * changed is true only when the file was actually downloaded; hash is the value to store for
     * it.
     */
    private data class GeoDownloadResult(val changed: Boolean, val hash: String?)

    private fun downloadGeoFile(url: String, file: File, cachedHash: String?, currentGeoSource: String?, previousGeoSource: String?, label: String, ignoreMtime: Boolean): GeoDownloadResult {
        val remoteHash = try {
            // Reads the sidecar file at the URL plus ".sha256" and keeps its first
            // whitespace-separated token, lowercased and accepted only if it has 64 hex digits.
            // "ABCD… geoip.dat" yields "abcd…", while any error or malformed token leaves no
            // remote hash.
            val raw = HttpDownloader.fetchText("$url.sha256", 4096L).trim()
            raw.split(Regex("\\s+"))
                .firstOrNull()?.lowercase()
                ?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
        } catch (_: Exception) { null }

        /**
         * A matching remote hash skips the download only if the file is also present.
         */
        if (remoteHash != null && remoteHash == cachedHash && file.exists()) {
            println("[GeoDownload] $label unchanged (hash: ${remoteHash.take(16)}...)")
            return GeoDownloadResult(false, remoteHash)
        }

        // Without a remote .sha256 we can't tell whether content changed,
        // so skip download when the geo source is unchanged and the file exists with a known hash.
        // ignoreMtime forces re-download even when remote hash is unavailable.
        if (!ignoreMtime && remoteHash == null && file.exists() && previousGeoSource != null &&
            previousGeoSource == currentGeoSource && cachedHash != null) {
            return GeoDownloadResult(false, cachedHash)
        }

        /**
         * Passes the remote hash to the downloader when it is known. An IOException is rethrown
         * with the label in front, as "geoip.dat: <message>", and other exceptions pass through
         * unchanged.
         */
        val downloadedHash = try {
            HttpDownloader.downloadFile(url, file, sha256 = remoteHash)
        } catch (e: java.io.IOException) {
            val detail = e.message ?: e.javaClass.simpleName
            throw java.io.IOException("$label: $detail", e)
        }
        println("[GeoDownload] $label updated (${file.length()} bytes, hash: ${downloadedHash.take(16)}...)")
        return GeoDownloadResult(true, downloadedHash)
    }

    private fun copyGeoFiles(from: RoutingProfile, to: RoutingProfile) {
        // Copies only when the URLs differ, the target folder lacks either file and the source
        // folder has both; the source is the old profile's folder or, failing that, the default
        // geo directory.
        if (from.geoipUrl == to.geoipUrl && from.geositeUrl == to.geositeUrl) return
        val candidateDirs = listOf(geoDirOrDefault(from))
        val targetDir = geoDirFor(to)
        val requiredFiles = listOf("geoip.dat", "geosite.dat")
        if (requiredFiles.all { File(targetDir, it).isFile }) return
        val sourceDir = candidateDirs.firstOrNull { dir ->
            requiredFiles.all { File(dir, it).isFile }
        } ?: return
        targetDir.mkdirs()
        // Stage the copies in the updater's temp dir, then apply them
        GeoFileUpdater(targetDir).use { updater ->
            requiredFiles.forEach { name ->
                val src = File(sourceDir, name)
                val dst = File(updater.tempDir, name)
                src.copyTo(dst, overwrite = true)
            }
            // Both names are applied together, since the checks above require the pair.
            updater.applyUpdate(requiredFiles)
        }
    }

    private fun cleanupGeoFiles() {
        // Deletes the top-level entries of the default and trimmed geo directories only when every
        // profile has both URLs blank.
        val anyProfileUsesGeo = _profiles.value.any {
            it.geoipUrl.isNotBlank() || it.geositeUrl.isNotBlank()
        }
        if (anyProfileUsesGeo) return
        geoDir.listFiles()?.forEach { it.delete() }
        geoTrimmedDir.listFiles()?.forEach { it.delete() }
        println("[GeoCleanup] Removed geo files — no profiles use geo URLs")
    }
}
