/*
 * Builds a deduplicated, name-sorted list of launchable Windows programs from two sources:
 * uninstall entries read by running the `reg query` command, and .lnk shortcuts found under the
 * shared and per-user Start Menu folders. Both passes add to one list and one set of lowercased
 * executable paths that filters duplicates. Every candidate path first goes through
 * resolveAppExecutable, which swaps a Discord Update.exe launcher for the real executable in its
 * newest versioned folder. Registry errors for a hive or a subkey are caught and skipped, so one
 * bad entry does not end the scan.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.concurrent.TimeUnit

class InstalledAppScanner : InstalledAppsProvider {

    override fun getInstalledApps(): List<InstalledApp> {
        val apps = mutableListOf<InstalledApp>()
        val seen = mutableSetOf<String>() // dedup by exe path

        // The registry pass runs first, so when both sources yield the same executable, the
        // registry DisplayName wins over the shortcut file name.
        scanRegistry(apps, seen)
        scanStartMenu(apps, seen)

        return apps.sortedWith(AppNameComparator())
    }

    /**
     * Scans the Windows Registry for installed apps via:
     * - HKLM\...\Uninstall (system-wide)
     * - HKLM\...\WOW6432Node\...\Uninstall (32-bit apps on 64-bit Windows)
     * - HKCU\...\Uninstall (current user)
     *
     * Parses: DisplayName, DisplayIcon (extracts exe path), InstallLocation
     */
    private fun scanRegistry(apps: MutableList<InstalledApp>, seen: MutableSet<String>) {
        val uninstallPaths = listOf(
            "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            "HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        )

        for (basePath in uninstallPaths) {
            try {
                // A null result means `reg query` failed for this hive, so the whole hive is
                // skipped.
                val subkeys = getRegistrySubkeys(basePath) ?: continue
                for (subkey in subkeys) {
                    try {
                        val fullPath = "$basePath\\$subkey"
                        val displayName = getRegistryValue(fullPath, "DisplayName") ?: continue
                        val systemComponent = getRegistryValue(fullPath, "SystemComponent")
                        // Entries whose SystemComponent value reads back as 0x1 are left out, as
                        // are entries that have no DisplayName.
                        if (systemComponent == "0x1") continue

                        val displayIcon = getRegistryValue(fullPath, "DisplayIcon")

                        // DisplayIcon is tried first because it can name the executable directly.
                        // Only when that yields nothing does the scan guess inside
                        // InstallLocation.
                        var exePath = displayIcon?.let { extractExePath(it) }
                        if (exePath == null) {
                            val installLocation = getRegistryValue(fullPath, "InstallLocation")
                            if (!installLocation.isNullOrEmpty()) {
                                exePath = guessExeInDir(installLocation, displayName)
                            }
                        }
                        if (exePath == null) continue

                        val finalExe = resolveAppExecutable(exePath)
                        val dedupKey = finalExe.lowercase()
                        // The key is marked seen only after the system-exe filter passes, so a
                        // rejected path never blocks a later candidate.
                        if (seen.contains(dedupKey)) continue

                        val exeName = File(finalExe).name
                        if (isSystemExe(exeName)) continue

                        seen.add(dedupKey)
                        apps.add(InstalledApp(displayName, finalExe))
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun getRegistrySubkeys(path: String): List<String>? {
        return try {
            val process = ProcessBuilder("reg", "query", path).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // If the process is still running after the timeout, exitValue throws
            // IllegalThreadStateException, which the catch turns into null.
            process.waitFor(10, TimeUnit.SECONDS)
            if (process.exitValue() != 0) return null
            // Keeps only lines that start with the queried path and run past it. The part after
            // the last backslash is the subkey name, which the caller joins back onto the base
            // path.
            output.lines()
                .filter { it.startsWith(path, ignoreCase = true) && it.length > path.length }
                .map { it.substringAfterLast("\\") }
                .filter { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    private fun getRegistryValue(keyPath: String, valueName: String): String? {
        return try {
            val process =
                ProcessBuilder("reg", "query", keyPath, "/v", valueName).redirectErrorStream(true)
                    .start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            if (process.exitValue() != 0) return null

            // Uses the first line that contains the value name and splits it on runs of two or
            // more spaces. A line such as "    DisplayName    REG_SZ    Foo App" splits into three
            // parts, so the result is "Foo App". Fewer than three parts gives null.
            output.lines().firstOrNull { it.contains(valueName) }
                ?.let {
                    it.trim().split(Regex("\\s{2,}")).let { parts ->
                        if (parts.size >= 3) parts.last().trim() else null
                    }
                }
        } catch (_: Exception) {
            null
        }
    }

    private fun extractExePath(displayIcon: String): String? {
        // Drops an icon index after the first comma, then strips the quotes. For example,
        // "\"C:\\A\\a.exe\",0" becomes C:\A\a.exe. It is returned only if it ends in .exe and
        // exists on disk.
        val cleaned = displayIcon.split(",").first().trim()
        val exe = cleaned.trim('"')
        if (exe.endsWith(".exe", ignoreCase = true) && File(exe).exists()) {
            return exe
        }
        return null
    }

    private fun guessExeInDir(installDir: String, appName: String): String? {
        val dir = File(installDir.trim().trimEnd('\\'))
        if (!dir.isDirectory) return null
        val exes = dir.listFiles { f: File ->
            f.isFile && f.extension.equals("exe", ignoreCase = true) && !isSystemExe(f.name)
        } ?: return null

        // Matching runs in three tiers. First, the file name equals the app name with spaces
        // removed and lowercased. Next, the file name contains the first five characters of that
        // name. Last, any executable is taken, and which one depends on the order listFiles
        // returns. For "Foo Bar", the name is "foobar" and the five-character prefix is "fooba".
        val normalizedName = appName.lowercase().replace(" ", "")
        return exes.firstOrNull { f: File ->
            f.nameWithoutExtension.lowercase().replace(" ", "") == normalizedName
        }?.absolutePath
            ?: exes.firstOrNull { f: File ->
                f.nameWithoutExtension.lowercase().contains(normalizedName.take(5))
            }?.absolutePath
            ?: exes.firstOrNull()?.absolutePath
    }

    private fun scanStartMenu(apps: MutableList<InstalledApp>, seen: MutableSet<String>) {
        // If APPDATA is unset, the second entry becomes a path starting with a backslash, and the
        // exists check below decides whether it is scanned.
        val startMenuDirs = listOf(
            "${System.getenv("ProgramData") ?: "C:\\ProgramData"}\\Microsoft\\Windows\\Start Menu\\Programs",
            "${System.getenv("APPDATA") ?: ""}\\Microsoft\\Windows\\Start Menu\\Programs"
        )

        for (dir in startMenuDirs) {
            val root = File(dir)
            if (root.exists()) {
                scanDirectory(root, apps, seen)
            }
        }
    }

    /**
     * Recurses into every subfolder without a depth limit. If a folder cannot be listed, listFiles
     * returns null and that folder is skipped.
     */
    private fun scanDirectory(dir: File, apps: MutableList<InstalledApp>, seen: MutableSet<String>) {
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                scanDirectory(file, apps, seen)
            } else if (file.extension.equals("lnk", ignoreCase = true)) {
                val target = resolveLnkTarget(file) ?: continue
                val finalTarget = resolveAppExecutable(target)
                // Shortcuts whose target is not an .exe are dropped. Unlike the registry pass,
                // this pass does not apply isSystemExe.
                if (!finalTarget.endsWith(".exe", ignoreCase = true)) continue
                val dedupKey = finalTarget.lowercase()
                if (seen.contains(dedupKey)) continue
                seen.add(dedupKey)
                apps.add(InstalledApp(file.nameWithoutExtension, finalTarget))
            }
        }
    }

    /**
     * Resolves a Windows shortcut (.lnk) to its target exe path.
     */
    private fun resolveLnkTarget(lnkFile: File): String? {
        return WindowsNative.resolveShortcut(lnkFile)
    }

    /**
     * Matches the whole lowercased file name exactly, so "setup.exe" is skipped but "mysetup.exe"
     * is not.
     */
    private fun isSystemExe(name: String): Boolean {
        val skip = setOf(
            "uninstall.exe", "uninst.exe", "unins000.exe", "update.exe",
            "updater.exe", "crashreporter.exe", "helper.exe", "setup.exe",
            "install.exe"
        )
        return skip.contains(name.lowercase())
    }

    private class AppNameComparator : Comparator<InstalledApp> {
        override fun compare(p1: InstalledApp?, p2: InstalledApp?): Int {
            // The comparison ignores case, and compareValues puts a null name first.
            return compareValues(p1?.name?.lowercase(), p2?.name?.lowercase())
        }
    }

    companion object {
        /**
         * Maps a Squirrel "Update.exe" launcher of Discord builds to the executable
         * in the newest "app-x.y.z" directory; any other path is returned unchanged.
         */
        internal fun resolveAppExecutable(path: String): String {
            val file = File(path)
            if (!file.name.equals("Update.exe", ignoreCase = true)) return path
            val appDir = file.parentFile ?: return path
            val exeName = when (appDir.name.lowercase()) {
                "discord" -> "Discord.exe"
                "discordcanary" -> "DiscordCanary.exe"
                "discordptb" -> "DiscordPTB.exe"
                else -> return path
            }

            // Looks for app-x.y.z subfolders that contain the expected executable and takes the
            // highest version. If there is no such folder, the original Update.exe path is kept.
            val versionDir = appDir.listFiles()
                ?.asSequence()
                ?.filter { it.isDirectory && APP_VERSION_REGEX.matches(it.name) }
                ?.filter { File(it, exeName).isFile }
                ?.maxWithOrNull(PatchVersionComparator(MinorVersionComparator(MajorVersionComparator())))
                ?: return path

            return File(versionDir, exeName).absolutePath
        }

        private fun File.versionPart(index: Int): Int {
            // APP_VERSION_REGEX has already made sure there are three numeric parts. A part too
            // large for Int makes toIntOrNull return null, and it then counts as 0.
            return name.removePrefix("app-")
                .split('.')[index]
                .toIntOrNull()
                ?: 0
        }

        /**
         * The comparators chain with Patch wrapping Minor wrapping Major, so the major, minor and
         * patch numbers are compared in that order. This is numeric, so app-1.0.10 ranks above
         * app-1.0.9.
         */
        private class MajorVersionComparator : Comparator<File> {
            override fun compare(p1: File?, p2: File?): Int {
                return compareValues(p1?.versionPart(0), p2?.versionPart(0))
            }
        }

        private class MinorVersionComparator(
            private val comparator: Comparator<File>
        ) : Comparator<File> {
            override fun compare(p1: File?, p2: File?): Int {
                val partialComparisonResult = comparator.compare(p1, p2)
                return if (partialComparisonResult != 0) {
                    partialComparisonResult
                } else {
                    compareValues(p1?.versionPart(1), p2?.versionPart(1))
                }
            }
        }

        private class PatchVersionComparator(
            private val comparator: Comparator<File>
        ) : Comparator<File> {
            override fun compare(p1: File?, p2: File?): Int {
                val partialComparisonResult = comparator.compare(p1, p2)
                return if (partialComparisonResult != 0) {
                    partialComparisonResult
                } else {
                    compareValues(p1?.versionPart(2), p2?.versionPart(2))
                }
            }
        }

        /**
         * matches() needs the whole folder name to fit, so a name like app-1.0.9-beta is rejected.
         */
        private val APP_VERSION_REGEX = Regex("""app-\d+\.\d+\.\d+""")
    }
}
