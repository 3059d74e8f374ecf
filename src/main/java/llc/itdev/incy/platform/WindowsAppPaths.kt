/*
 * Resolves the app's Windows folders: settings under roaming AppData, data and cache under local
 * AppData, with fixed file names beneath them. The three base folders are fixed when the object is
 * built; every other path is a getter computed on each access, so binDir and geoAssetsPath probe
 * the file system again on every read. ensureDirectories creates the base folders and some
 * subfolders but not binDir.
 */
package llc.itdev.incy.platform

import java.io.File

/**
 * Each root comes from its environment variable, else from user.home plus the usual AppData
 * subfolder; callers can pass other roots instead.
 */
class WindowsAppPaths(
    appdata: String = System.getenv("APPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Roaming",
    localAppdata: String = System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local"
) : AppDirectories {

    override val configDir: File = File(appdata, "incy")

    override val dataDir: File = File(localAppdata, "incy")

    /**
     * The cache sits inside the data folder, as incy\cache under local AppData.
     */
    override val cacheDir: File = File(localAppdata, "incy${File.separator}cache")

    override val preferencesFile: File
        get() = File(configDir, "preferences.json")

    override val databaseFile: File
        get() = File(dataDir, "incy.db")

    override val routingDir: File
        get() = File(configDir, "routing")

    override val geoDir: File
        get() = File(dataDir, "geo")

    override val geoTrimmedDir: File
        get() = File(dataDir, "geo_trimmed")

    override val logFile: File
        get() = File(cacheDir, "incy.log")

    override val xrayConfigFile: File
        get() = File(cacheDir, "xray_config.json")

    /**
     * Candidates are tried in order and the first existing one wins: the resources dir, folders
     * near the code source, the folder of the jpackage executable, then bin in the working
     * directory.
     */
    override val binDir: File
        get() {
            val resourcesDir = System.getProperty("compose.application.resources.dir")
            if (resourcesDir != null) {
                val binInResources = File(resourcesDir, "bin")
                if (binInResources.exists()) return binInResources
            }

            try {
                // Looks in the code source folder of WindowsPaths, its parent and grandparent; for
                // app\lib\x.jar that is app\lib\bin, app\bin, then bin at the drive root.
                val location = WindowsPaths::class.java.protectionDomain?.codeSource?.location
                val uri = location?.toURI()
                if (uri != null) {
                    val jarDir = File(uri).parentFile
                    val searchDirs = listOf(jarDir, jarDir?.parentFile, jarDir?.parentFile?.parentFile)
                    for (dir in searchDirs) {
                        if (dir != null) {
                            val candidate = File(dir, "bin")
                            if (candidate.exists()) return candidate
                        }
                    }
                }
            } catch (_: Exception) { }

            val jpackagePath = System.getProperty("jpackage.app-path")
            val jpackageDir = jpackagePath?.let { File(it).parentFile }
            if (jpackageDir != null) {
                val binNearExe = File(jpackageDir, "bin")
                if (binNearExe.exists()) return binNearExe
            }

            val relativeBin = File("bin")
            if (relativeBin.exists()) return relativeBin

            // Returned even when it does not exist, so callers may get a missing folder.
            return File(dataDir, "bin")
        }

    val geoBinDir: File
        get() = binDir

    /**
     * The active profile's geo folder wins if it holds either data file; the global trimmed
     * folder, which needs geoip.dat, is checked only when a profile path is set.
     */
    override val geoAssetsPath: String
        get() {
            val profileGeoPath = AppPaths.activeProfileGeoPath
            if (profileGeoPath != null) {
                val profileGeoDir = File(profileGeoPath)
                if (profileGeoDir.exists() && (File(profileGeoDir, "geoip.dat").exists() || File(profileGeoDir, "geosite.dat").exists())) {
                    return profileGeoDir.absolutePath
                }
                val globalTrimmed = geoTrimmedDir
                if (globalTrimmed.exists() && File(globalTrimmed, "geoip.dat").exists()) {
                    return globalTrimmed.absolutePath
                }
            }

            val binGeo = geoBinDir
            if (File(binGeo, "geosite.dat").exists() || File(binGeo, "geoip.dat").exists()) {
                return binGeo.absolutePath
            }
            if (geoDir.exists() && File(geoDir, "geosite.dat").exists()) {
                return geoDir.absolutePath
            }

            // Falls back to geoDir even when it holds no data files.
            return geoDir.absolutePath
        }

    override fun ensureDirectories() {
        // The mkdirs result is ignored, so a folder that cannot be created is not reported.
        listOf(configDir, dataDir, cacheDir, routingDir, geoDir, geoTrimmedDir).forEach { dir ->
            dir.mkdirs()
        }
    }
}
