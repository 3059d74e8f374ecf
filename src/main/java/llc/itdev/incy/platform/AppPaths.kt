package llc.itdev.incy.platform

import java.io.File

/**
 * Provides OS-specific application directories, or portable-mode directories when a portable
 * directory is detected.
 */
object AppPaths : AppDirectories {
    /**
     * Evaluated once; portable detection runs again for the delegate, so both rely on its result
     * being stable during startup.
     */
    val isPortable: Boolean = detectPortableDir() != null

    /**
     * Geo asset path of the active profile, or null.
     */
    @Volatile
    var activeProfileGeoPath: String? = null

    // The portable directory when one is detected, otherwise the OS-specific paths.
    private val delegate: AppDirectories = detectPortableDir().let { portableDir ->
        when {
            portableDir != null -> DefaultAppPaths(portableDir)
            OsDetector.isMac -> MacPaths
            OsDetector.isWindows -> WindowsPaths
            else -> LinuxPaths
        }
    }

    override val configDir: File
        get() = delegate.configDir

    override val dataDir: File
        get() = delegate.dataDir

    override val cacheDir: File
        get() = delegate.cacheDir

    override val preferencesFile: File
        get() = delegate.preferencesFile

    override val databaseFile: File
        get() = delegate.databaseFile

    override val routingDir: File
        get() = delegate.routingDir

    override val geoDir: File
        get() = delegate.geoDir

    override val geoTrimmedDir: File
        get() = delegate.geoTrimmedDir

    override val logFile: File
        get() = delegate.logFile

    override val xrayConfigFile: File
        get() = delegate.xrayConfigFile

    override val binDir: File
        get() = delegate.binDir

    override val geoAssetsPath: String
        get() = delegate.geoAssetsPath

    /**
     * Creates directories only for the selected layout; call it before writing to any path.
     */
    override fun ensureDirectories() = delegate.ensureDirectories()
}

/**
 * The base directory of a portable install, or null for the OS directories. No portable layout
 * is shipped for this build, so it is always null.
 */
internal fun detectPortableDir(): File? = null
