/*
 * Fetches a remote release manifest, picks the download link for the running OS, CPU and Linux
 * package family, and publishes an UpdateInfo through updateFlow when the manifest's version is
 * numerically newer than the running one. checkForUpdates fetches and parses the manifest,
 * selectPlatformUrl and its helpers choose the link, and isNewerVersion compares the versions.
 * acknowledgeUpdate and openDownloadPage both clear the published value. Acknowledging also
 * remembers the version, so later checks do not offer it again.
 */
package llc.itdev.incy.service

import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.OsDetector
import org.json.JSONObject

object AppUpdateChecker {
    data class UpdateInfo(val version: String, val downloadUrl: String, val name: String)

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateFlow: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    /**
     * Set only after a manifest with both a version and a link for this platform has been read, so
     * failed or incomplete fetches are retried on the next call.
     */
    private var lastCheckTime = 0L
    private var acknowledgedVersion: String? = null
    private val currentVersion: String by lazy(::readAppVersion)

    private fun readAppVersion(): String {
        // Prefer the jpackage-set property; fall back to the JAR manifest, then a default.
        return System.getProperty("jpackage.app-version")
            ?: javaClass.`package`?.implementationVersion
            ?: "3.9.5"
    }

    suspend fun checkForUpdates() {
        // 43,200,000 ms is twelve hours, counted from the last complete check.
        if (System.currentTimeMillis() - lastCheckTime < 43_200_000L) return
        withContext(Dispatchers.IO) {
            try {
                val json = JSONObject(
                    URI(MakerServer.url("/desktop/RELEASE.json"))
                        .toURL()
                        .openConnection()
                        .apply {
                            connectTimeout = 10_000
                            readTimeout = 10_000
                        }
                        .getInputStream()
                        .bufferedReader()
                        .readText()
                ).optJSONObject("desktop") ?: return@withContext
                val version = json.optString("version", "")
                if (version.isEmpty()) return@withContext
                // selectPlatformUrl returns null for a missing or empty link, and orEmpty maps
                // that to the empty string tested below.
                val platformUrl = selectPlatformUrl(json).orEmpty()
                if (platformUrl.isEmpty()) return@withContext
                lastCheckTime = System.currentTimeMillis()
                // Example: manifest "3.10.0" against running "3.9.5" compares 10 > 9 and is
                // offered, unless the user acknowledged "3.10.0".
                if (isNewerVersion(version, currentVersion) && version != acknowledgedVersion) {
                    _updateInfo.value = UpdateInfo(
                        version = version,
                        downloadUrl = platformUrl,
                        name = json.optString("name", "INCY Desktop $version")
                    )
                } else {
                    // Drops any earlier offer once the manifest no longer names a newer,
                    // unacknowledged version.
                    _updateInfo.value = null
                }
            } catch (e: Exception) {
                // Failure is only logged; the app continues to work
                System.err.println("[AppUpdateChecker] Check failed: ${e.message}")
            }
        }
    }

    fun acknowledgeUpdate() {
        acknowledgedVersion = _updateInfo.value?.version
        _updateInfo.value = null
    }

    fun openDownloadPage() {
        _updateInfo.value?.let {
            try {
                Desktop.getDesktop().browse(URI(it.downloadUrl))
            } catch (_: Exception) { /* ignored */ }
            // The offer is cleared even when the browser could not be opened.
            _updateInfo.value = null
        }
    }

    private fun selectPlatformUrl(json: JSONObject): String? {
        val arch = OsDetector.isArm64
        val selected = when {
            OsDetector.isWindows -> json.optJSONObject("windows")
                ?.let { if (arch) it.optString("arm64") else it.optString("x64") }
            OsDetector.isMac -> json.optJSONObject("macos")
                ?.let { if (arch) it.optString("arm64") else it.optString("intel") }
            else -> {
                val linux = json.optJSONObject("linux") ?: return null
                val ids = runCatching {
                    java.io.File("/etc/os-release")
                        .readText()
                        .lineSequence()
                        .mapNotNull { parseOsReleaseId(it) }
                        .toList()
                }.getOrDefault(emptyList())
                // ID and ID_LIKE values, split into lowercase words
                val words = ids.flatMap { splitWords(it) }.toSet()
                // An /etc/arch-release file or an "arch" word selects arch, any listed Red Hat or
                // SUSE family word selects rpm, and everything else falls back to deb.
                val distro = if (java.io.File("/etc/arch-release").exists() ||
                    words.contains("arch")
                ) {
                    "arch"
                } else if (words.any { it in setOf("fedora", "rhel", "centos", "suse", "opensuse", "opensuse-tumbleweed", "opensuse-leap") }) {
                    "rpm"
                } else {
                    "deb"
                }
                val archLabel = if (arch) "arm64" else "x64"
                // Example: an x64 Fedora host looks up "x64_rpm", then "x64_portable" if that key
                // is absent, because optString yields an empty string for a missing key.
                val url = linux.optString("${archLabel}_$distro")
                if (url.isEmpty()) linux.optString("${archLabel}_portable") else url
            }
        }
        return selected?.takeIf { it.isNotEmpty() }
    }

    private fun parseOsReleaseId(line: String): String? {
        val key = line.substringBefore('=').trim()
        if (key != "ID" && key != "ID_LIKE") return null
        val value = line.substringAfter('=', "").trim()
        // Example: ID_LIKE="rhel fedora" yields rhel fedora, which splitWords turns into two
        // words.
        return value.trim('"', '\'')
    }

    private fun splitWords(value: String): Sequence<String> =
        value.lowercase().split(Regex("\\s+")).asSequence()

    internal fun isNewerVersion(newVersion: String, currentVersion: String): Boolean {
        // Non-numeric parts are dropped rather than zeroed, so "1.beta.2" compares as 1.2.
        val newParts = newVersion.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
        // Iterate over the longer of the two; missing parts are treated as 0.
        for (i in 0 until maxOf(newParts.size, currentParts.size)) {
            val n = newParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (n > c) return true
            if (n < c) return false
        }
        // Equal versions, such as "2.0" against "2", are not newer.
        return false
    }
}
