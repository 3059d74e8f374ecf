/*
 * Defines the app's colour modes and a cached check of the OS dark setting. isSystemDark reuses
 * its last answer for 5 s, otherwise it runs an OS-specific command and reads its output. Any
 * exception while detecting counts as light.
 */
package llc.itdev.incy.theme

import llc.itdev.incy.platform.OsDetector
import java.util.concurrent.TimeUnit

/** Colour mode of the app; SYSTEM follows the OS light/dark setting. */
enum class ThemeMode {
    SYSTEM, DARK, LIGHT, GREEN;

    companion object {
        /**
         * Both fields are volatile and written without a lock. Concurrent callers may each run
         * detection, and the last write wins.
         */
        @Volatile private var cached: Boolean? = null
        @Volatile private var checkedAt = 0L

        /** Whether the OS is set to a dark appearance; re-read at most every 5 s. */
        fun isSystemDark(): Boolean {
            val now = System.currentTimeMillis()
            // For example, after a check at t=1000, a call at 5999 returns the cached value and a
            // call at 6000 detects again.
            cached?.let { if (now - checkedAt < 5000L) return it }
            val dark = detectDark()
            cached = dark
            checkedAt = now
            return dark
        }

        fun systemDark(): Boolean = isSystemDark()

        private fun detectDark(): Boolean = try {
            when {
                // On Windows, dark is assumed when the AppsUseLightTheme value prints as 0x0.
                OsDetector.isWindows -> run("reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme").contains("0x0")
                // On Linux, either the GNOME color-scheme or the GTK theme name containing "dark"
                // counts as dark.
                OsDetector.isMac -> run("defaults", "read", "-g", "AppleInterfaceStyle").contains("Dark", true)
                else -> run("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("dark", true) ||
                    run("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme").contains("dark", true)
            }
        } catch (_: Exception) {
            false
        }

        private fun run(vararg cmd: String): String {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // Error output is merged into this text, so it is matched too. The stream is read to
            // its end before waiting, and the exit code is never checked.
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(2, TimeUnit.SECONDS)
            return out
        }
    }
}
