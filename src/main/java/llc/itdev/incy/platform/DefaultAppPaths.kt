/*
 * Maps one base directory onto the app's config, data and cache locations: config is the base
 * itself, and data and cache are subdirectories of it. Derived file paths are rebuilt on each
 * read. The binary directory and the last geo fallback come from the Windows, Mac or Linux path
 * object that OsDetector selects.
 */
package llc.itdev.incy.platform

import java.io.File

internal class DefaultAppPaths(
    private val baseDir: File,
) : AppDirectories {
    override val configDir: File = baseDir
    override val dataDir: File = File(baseDir, "data")
    override val cacheDir: File = File(baseDir, "cache")
    override val preferencesFile: File get() = File(configDir, "preferences.json")
    override val databaseFile: File get() = File(dataDir, "incy.db")
    override val routingDir: File get() = File(configDir, "routing")
    override val geoDir: File get() = File(dataDir, "geo")
    override val geoTrimmedDir: File get() = File(dataDir, "geo_trimmed")
    override val logFile: File get() = File(cacheDir, "incy.log")
    override val xrayConfigFile: File get() = File(cacheDir, "xray_config.json")
    override val binDir: File
        get() =
            when {
                OsDetector.isWindows -> WindowsPaths.binDir
                OsDetector.isMac -> MacPaths.binDir
                else -> LinuxPaths.binDir
            }

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var activeProfileGeoPath: String? = null

    // Prefers the active profile's geo files, then the trimmed and full geo dirs, then the platform default.
    override val geoAssetsPath: String
        get() {
            val profilePath = AppPaths.activeProfileGeoPath
            if (profilePath != null) {
                val profileDir = File(profilePath)
                if (profileDir.exists() &&
                    (File(profileDir, "geoip.dat").exists() || File(profileDir, "geosite.dat").exists())
                ) {
                    return profileDir.absolutePath
                }

                // The trimmed dir is tried only when a profile path is set but that dir has
                // neither geo file. The trimmed dir needs geoip.dat, while the full dir below
                // needs geosite.dat.
                if (geoTrimmedDir.exists() && File(geoTrimmedDir, "geoip.dat").exists()) {
                    return geoTrimmedDir.absolutePath
                }
            }

            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
                return geoDir.absolutePath
            }

            val binary =
                when {
                    OsDetector.isWindows -> WindowsPaths
                    OsDetector.isMac -> MacPaths
                    else -> LinuxPaths
                }
            return binary.geoAssetsPath
        }

    /**
     * mkdirs also creates missing parents and leaves existing dirs alone. Its boolean result is
     * ignored, so a failed create goes unreported here.
     */
    override fun ensureDirectories() {
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
