/*
 * Turns login autostart on Linux on and off by writing or deleting an XDG desktop entry in the
 * user's autostart directory. enable resolves an executable path, creates the directory and writes
 * an entry whose Exec line adds --autostart. isEnabled only checks that the file exists, and
 * disable deletes it. Each public method catches exceptions and logs them, so callers never see a
 * failure.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File

object LinuxAutostart : AutostartController {

    private fun getAutostartDir(): File {
        // XDG_CONFIG_HOME is used when it is set; otherwise user.home /home/u gives
        // /home/u/.config/autostart.
        val configHome = System.getenv("XDG_CONFIG_HOME")
            ?: "${System.getProperty("user.home")}/.config"
        return File(configHome, "autostart")
    }

    private fun getDesktopFile(): File =
        File(getAutostartDir(), "incy.desktop")

    /**
     * trimIndent strips the shared indentation so every key starts at column zero in the written
     * file.
     */
    private fun buildDesktopEntry(execPath: String) = """
        [Desktop Entry]
        Type=Application
        Name=INCY
        Comment=INCY Client
        Exec=$execPath --autostart
        Icon=incy
        Terminal=false
        Categories=Network;VPN;
        StartupWMClass=incy
        X-GNOME-Autostart-enabled=true
    """.trimIndent()

    /**
     * Resolves the path to the INCY executable, trying multiple strategies.
     *
     * Priority order:
     * 1. `jpackage.app-path` system property
     * 2. Known install locations — `/opt/incy`, `/usr`, `/usr/local`
     * 3. `ProcessHandle.current().info().command()`
     * 4. Bare `"incy"` fallback — relies on the binary being on PATH
     */
    private fun resolveExecPath(): String {
        // Strategy 1: jpackage.app-path system property
        System.getProperty("jpackage.app-path")?.let { path ->
            if (File(path).exists()) {
                AppLogger.debug("Autostart", "exec path via jpackage.app-path: $path")
                // The path is made absolute so the entry does not depend on the working directory
                // at login.
                return File(path).absolutePath
            }
        }

        // Strategy 2: Check known install locations
        val knownPrefixes = listOf("/opt/incy/bin/incy", "/usr/bin/incy", "/usr/local/bin/incy")
        // The first existing path in list order wins, so /opt/incy beats /usr and /usr/local.
        knownPrefixes.firstOrNull { File(it).exists() }?.let {
            AppLogger.debug("Autostart", "exec path via known prefix: $it")
            return it
        }

        // Strategy 3: Fall back to ProcessHandle
        try {
            val cmd = ProcessHandle.current().info().command().orElse(null)
            if (cmd != null && File(cmd).exists()) {
                AppLogger.debug("Autostart", "exec path via ProcessHandle: $cmd")
                return cmd
            }
        } catch (e: Exception) {
            AppLogger.warn("Autostart", "ProcessHandle.command failed: ${e.message}")
        }

        AppLogger.warn("Autostart", "Could not resolve exec path, falling back to bare 'incy'")
        // A bare name starts only if incy is on the session's PATH at login.
        return "incy"
    }

    override fun isEnabled(): Boolean {
        return try {
            // Only existence is checked; the entry's contents, including
            // X-GNOME-Autostart-enabled, are never read.
            getDesktopFile().exists()
        } catch (e: Exception) {
            AppLogger.warn("Autostart", "isEnabled() failed: ${e.message}")
            false
        }
    }

    override fun enable() {
        try {
            val execPath = resolveExecPath()
            AppLogger.info("Autostart", "enable() execPath=$execPath")
            // mkdirs returns false rather than throwing when it cannot create the directory; the
            // write below then throws and is logged.
            getAutostartDir().mkdirs()
            // writeText overwrites an existing entry, so calling enable again refreshes the Exec
            // path.
            getDesktopFile().writeText(buildDesktopEntry(execPath))
            AppLogger.info("Autostart", "enable() wrote ${getDesktopFile().absolutePath}")
        } catch (e: Exception) {
            AppLogger.error("Autostart", "enable() failed: ${e.message}")
        }
    }

    override fun disable() {
        try {
            if (getDesktopFile().exists()) {
                getDesktopFile().delete()
                AppLogger.info("Autostart", "disable() removed ${getDesktopFile().absolutePath}")
            }
        } catch (e: Exception) {
            AppLogger.error("Autostart", "disable() failed: ${e.message}")
        }
    }
}
