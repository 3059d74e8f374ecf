/*
 * Resolves macOS file locations: config and data share one Application Support folder, and cache
 * lives under Library/Caches. Derived file paths are rebuilt on each read. binDir and
 * geoAssetsPath search candidate folders in order on every access and fall back to folders that
 * may not exist, so their results can change as files appear. ensureDirectories creates the fixed
 * folders but never binDir.
 */
package llc.itdev.incy.platform

import java.io.File

internal object MacPaths : AppDirectories {
    private val home = System.getProperty("user.home")

    override val configDir = File("$home/Library/Application Support", "incy")
    override val dataDir = File("$home/Library/Application Support", "incy")
    override val cacheDir = File("$home/Library/Caches", "incy")

    override val preferencesFile get() = File(configDir, "preferences.json")
    override val databaseFile get() = File(dataDir, "incy.db")
    override val routingDir get() = File(configDir, "routing")
    override val geoDir get() = File(dataDir, "geo")
    override val geoTrimmedDir get() = File(dataDir, "geo_trimmed")
    override val logFile get() = File(cacheDir, "incy.log")
    override val xrayConfigFile get() = File(cacheDir, "xray_config.json")

    /**
     * The search order is the compose resources bin, then bin next to the code-source jar or in
     * its parent, then MacOS/bin or bin under the jar's grandparent, then bin in the working
     * directory. The final fallback, dataDir/bin, is returned even if it is missing. For a jar at
     * X/app/a.jar, the folders checked are X/app/bin, X/bin, X/MacOS/bin and X/bin again. An
     * exception in a stage skips only that stage.
     */
    override val binDir: File
        get() {
            val fromCompose = System.getProperty("compose.application.resources.dir")
            if (fromCompose != null) {
                val d = File(fromCompose, "bin")
                if (d.exists()) return d
            }
            try {
                val codeSource = MacPaths::class.java.protectionDomain.codeSource
                val jarFile = if (codeSource != null) File(codeSource.location.toURI()) else null
                if (jarFile != null) {
                    val appDir = jarFile.parentFile
                    val d = File(appDir, "bin")
                    if (d.exists()) return d
                    val d2 = File(appDir.parentFile, "bin")
                    if (d2.exists()) return d2
                }
            } catch (_: Exception) {}
            try {
                val codeSource = MacPaths::class.java.protectionDomain.codeSource
                val jarFile = if (codeSource != null) File(codeSource.location.toURI()) else null
                if (jarFile != null) {
                    val appDir = jarFile.parentFile
                    val contentsDir = appDir.parentFile
                    val d = File(contentsDir, "MacOS${File.separator}bin")
                    if (d.exists()) return d
                    val d3 = File(contentsDir, "bin")
                    if (d3.exists()) return d3
                }
            } catch (_: Exception) {}
            val dev = File("bin")
            if (dev.exists()) return dev
            return File(dataDir, "bin")
        }

    override val geoAssetsPath: String
        get() {
            // With an active profile path, that path wins if it holds geoip.dat or geosite.dat;
            // otherwise geo_trimmed is used if it has geoip.dat. Without a profile, geo_trimmed is
            // never considered.
            val profileGeoPath = AppPaths.activeProfileGeoPath
            if (profileGeoPath != null) {
                val profileGeo = File(profileGeoPath)
                if (profileGeo.exists() &&
                    (File(profileGeo, "geoip.dat").exists() || File(profileGeo, "geosite.dat").exists())
                ) {
                    return profileGeo.absolutePath
                }
                if (geoTrimmedDir.exists() && File(geoTrimmedDir, "geoip.dat").exists()) {
                    return geoTrimmedDir.absolutePath
                }
            }
            // binDir is tried next if it holds either file; every remaining case returns geoDir,
            // whether or not it exists.
            val bin = binDir
            if (File(bin, "geosite.dat").exists() || File(bin, "geoip.dat").exists()) {
                return bin.absolutePath
            }
            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
                return geoDir.absolutePath
            }
            return geoDir.absolutePath
        }

    override fun ensureDirectories() {
        // configDir and dataDir are the same folder, and mkdirs returns false without throwing
        // when a folder exists, so repeat calls do no harm.
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
