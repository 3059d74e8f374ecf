package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File

/**
 * Autostart management for Windows via the Run registry entry and a startup task.
 * Legacy entries are detected, removed and reconciled on request.
 */
internal object WindowsAutostartManager : AutostartController {

    /**
     * Built once on first use and shared with the registration, so legacy checks and removal act
     * on the same task object.
     */
    private val startupTask by lazy { ScheduledTaskAutostart() }

    private val registration by lazy {
        AutostartRegistration(
            registry = WindowsRunRegistry(),
            executable = ::getExePath,
            legacyEntryExists = { startupTask.legacyExists() },
            deleteLegacy = { startupTask.removeLegacy() },
            startupTask = startupTask,
            getElevationStatus = WindowsElevation::isAdministrator
        )
    }

    override fun isEnabled(): Boolean = registration.isEnabled()

    override fun enable() = registration.enable()

    override fun disable() = registration.disable()

    /** Reconciles the registered autostart state with the requested one. */
    fun migrateLegacyEntry(requested: Boolean) {
        registration.reconcile(requested)
    }

    /**
     * Returns null rather than a guess, so no autostart entry is ever written for a path that did
     * not pass isWindowsAppImage.
     */
    internal fun getExePath(): String? {
        val logger = AppLogger
        // jpackage stores the real app-launcher path in this system property.
        System.getProperty("jpackage.app-path")?.let { prop ->
            val f = File(prop)
            logger.debug("Autostart", "jpackage.app-path=$prop, exists=${f.exists()}")
            // A property that names a file failing the app-image check is ignored and the lookup
            // continues.
            if (isWindowsAppImage(f)) return f.absolutePath
        }
        // Fallback: ProcessHandle.current().command() returns the JVM executable path;
        // in a packaged app the JVM is launched via our launcher stub, so the parent
        // directory tree should contain incy.exe.
        try {
            val processFile = ProcessHandle.current().info().command().orElse(null)
            logger.debug("Autostart", "ProcessHandle.command=$processFile")
            if (processFile != null) {
                val file = File(processFile)
                if (file.name.equals("incy.exe", ignoreCase = true) &&
                    isWindowsAppImage(file)
                ) return file.absolutePath
                var dir = file.parentFile
                // Checks at most four ancestor directories; a null parent ends the walk early.
                repeat(4) {
                    if (dir != null) {
                        val candidate = File(dir, "incy.exe")
                        if (isWindowsAppImage(candidate)) return candidate.absolutePath
                        dir = dir?.parentFile
                    }
                }
            }
        } catch (e: Exception) {
            // Falls through to the next lookup.
        }
        // Last fallback: search upwards from the code source location of this class.
        try {
            // codeSource can be null; any failure here leads straight to the warning and a null
            // result.
            val codeSource = WindowsAutostartManager::class.java.protectionDomain.codeSource
            val location = codeSource?.location?.toURI()
            logger.debug("Autostart", "codeSource=$location")
            val f = location?.let { File(it) }
            var dir = f?.parentFile
            repeat(4) {
                if (dir != null) {
                    val candidate = File(dir, "incy.exe")
                    if (isWindowsAppImage(candidate)) return candidate.absolutePath
                    dir = dir?.parentFile
                }
            }
        } catch (e: Exception) {
            // No usable code source; report below.
        }
        logger.warn("Autostart", "No bootable incy.exe found — refusing to write autostart entry")
        return null
    }
}
