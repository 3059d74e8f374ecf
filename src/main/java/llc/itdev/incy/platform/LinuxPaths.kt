/*
 * Works out where the app keeps its config, data, cache and helper files on Linux, using the XDG
 * environment variables with home-relative fallbacks. The three root directories and the files
 * under them are fixed once, when the object is first used. binDir and geoAssetsPath are getters,
 * so they check the filesystem again on every access. geoAssetsPath relies on binDir (through
 * getGeoBinDir) and on AppPaths.activeProfileGeoPath. ensureDirectories creates the roots and
 * their subfolders but not binDir.
 */
package llc.itdev.incy.platform

import java.io.File

object LinuxPaths : AppDirectories {
    private val home = System.getProperty("user.home")

    /**
     * Each root is the XDG variable if it is set, otherwise the fallback, with "incy" added; for
     * example, with XDG_CONFIG_HOME unset and home /home/u, the result is /home/u/.config/incy.
     */
    override val configDir: File = File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "incy")
    override val dataDir: File = File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "incy")
    override val cacheDir: File = File(System.getenv("XDG_CACHE_HOME") ?: "$home/.cache", "incy")

    override val preferencesFile = File(configDir, "preferences.json")
    override val databaseFile = File(dataDir, "incy.db")
    override val routingDir = File(configDir, "routing")
    override val geoDir = File(dataDir, "geo")
    override val geoTrimmedDir = File(dataDir, "geo_trimmed")
    override val logFile = File(cacheDir, "incy.log")
    override val xrayConfigFile = File(cacheDir, "xray_config.json")

    /**
     * Checks in order: the bundle resources bin, the bin next to the code source or in its parent,
     * the working-directory bin, and finally dataDir/bin.
     */
    override val binDir: File
        get() {
            // For app bundle: look in Resources/bin
            val resourcesDir = System.getProperty("compose.application.resources.dir")
            if (resourcesDir != null) {
                val bundleBin = File(resourcesDir, "bin")
                if (bundleBin.exists()) return bundleBin
            }
            
            // Look next to the JAR or in its parent directory
            try {
                // toURI, and File(URI) on a non-file URI, can throw; the catch below then falls
                // through to the working-directory check.
                val codeSource = LinuxPaths::class.java.protectionDomain.codeSource?.location?.toURI()
                if (codeSource != null) {
                    val jarDir = File(codeSource).parentFile
                    // For a JAR at /opt/app/lib/x.jar, this tries /opt/app/lib/bin and then
                    // /opt/app/bin.
                    val candidates = listOf(jarDir, jarDir?.parentFile)
                    for (candidate in candidates) {
                        if (candidate != null && File(candidate, "bin").exists()) {
                            return File(candidate, "bin")
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
            
            // Default: look in current directory
            val localBin = File("bin")
            // A relative File is resolved against the process working directory.
            if (localBin.exists()) return localBin
            
            // Returned without checking that it exists, and ensureDirectories never creates it.
            return File(dataDir, "bin")
        }

    fun getGeoBinDir(): File {
        return binDir
    }

    override val geoAssetsPath: String
        get() {
            // 1. Check External Profile
            AppPaths.activeProfileGeoPath?.let { profilePath ->
                val dir = File(profilePath)
                // A profile directory is accepted if it holds either geoip.dat or geosite.dat.
                if (dir.exists() && (File(dir, "geoip.dat").exists() || File(dir, "geosite.dat").exists())) {
                    return dir.absolutePath
                }
                // Profile configured but files missing - try the trimmed geo files
                if (geoTrimmedDir.exists() && File(geoTrimmedDir, "geoip.dat").exists()) {
                    return geoTrimmedDir.absolutePath
                }
            }

            // 2. Default: Use binDir (inside app) or geoDir
            val binGeo = getGeoBinDir()
            if (File(binGeo, "geosite.dat").exists() || File(binGeo, "geoip.dat").exists()) {
                return binGeo.absolutePath
            }
            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) return geoDir.absolutePath

            // geoDir is returned even when it holds no geo files.
            return geoDir.absolutePath
        }

    override fun ensureDirectories() {
        // mkdirs does nothing for folders that already exist, and its false result on failure is
        // ignored.
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { it.mkdirs() }
    }
}
