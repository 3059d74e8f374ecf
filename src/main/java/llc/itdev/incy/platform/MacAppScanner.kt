/*
 * Finds macOS application bundles in a fixed set of folders and reports each as a display name
 * plus an executable path. getInstalledApps passes each existing folder to scanDir, which also
 * descends one level into subfolders that are not bundles. resolveApp picks each bundle's
 * executable. A seen set shared across the whole scan drops any bundle whose executable path,
 * lowercased, was already found. The combined list is sorted by lowercased name.
 */
package llc.itdev.incy.platform

import java.io.File

class MacAppScanner : InstalledAppsProvider {

    /**
     * A getter rather than a stored list, so the folders and the home property are rebuilt on each
     * access.
     */
    private val appDirs: List<File>
        get() =
            listOf(
                File("/Applications"),
                File("/Applications/Utilities"),
                File("/System/Applications"),
                File("/System/Applications/Utilities"),
                File("${System.getProperty("user.home")}/Applications"),
            )

    override fun getInstalledApps(): List<InstalledApp> {
        val apps = mutableListOf<InstalledApp>()
        val seen = mutableSetOf<String>()

        for (dir in appDirs) {
            // Folders that are missing or are plain files are skipped without error.
            if (!dir.exists() || !dir.isDirectory) continue
            scanDir(dir, 0, apps, seen)
        }

        return apps.sortedWith(AppNameComparator())
    }

    private fun scanDir(
        dir: File,
        depth: Int,
        apps: MutableList<InstalledApp>,
        seen: MutableSet<String>,
    ) {
        // listFiles gives null for an unreadable folder, which is then skipped entirely.
        dir.listFiles()?.forEach { entry ->
            if (entry.isDirectory && entry.name.endsWith(".app")) {
                resolveApp(entry)?.let {
                    // Apps in /Applications/Utilities are reached twice, once directly and once as
                    // a depth-1 subfolder of /Applications; this check keeps only the first.
                    if (seen.add(it.executablePath.lowercase())) {
                        apps.add(it)
                    }
                }
            } else if (entry.isDirectory && depth <= 0 && !entry.name.endsWith(".app")) {
                scanDir(entry, depth + 1, apps, seen)
            }
        }
    }

    /**
     * Tries three sources in order: the plist's CFBundleExecutable, then a file named after the
     * bundle, then the first executable file listed. Returns null without Contents/MacOS or a
     * match.
     */
    internal fun resolveApp(appBundle: File): InstalledApp? {
        val macosDir = File(appBundle, "Contents/MacOS")
        if (!macosDir.isDirectory) return null

        // For example, "Notes.app" becomes "Notes".
        val displayName = appBundle.name.removeSuffix(".app")

        var executable: File? = null

        val ppmExec = bundleExecutable(appBundle)
        if (ppmExec != null) {
            val candidate = File(macosDir, ppmExec)
            // Only existence is checked here, not the execute permission.
            if (candidate.exists()) {
                executable = candidate
            }
        }

        if (executable == null) {
            val byNameCandidate = File(macosDir, displayName)
            if (byNameCandidate.exists()) {
                executable = byNameCandidate
            }
        }

        if (executable == null) {
            // Depends on listFiles order, which is not sorted.
            val first = macosDir.listFiles()?.firstOrNull { it.isFile && it.canExecute() }
            if (first == null) {
                return null
            }
            executable = first
        }

        return InstalledApp(name = displayName, executablePath = executable.absolutePath)
    }

    // Reads CFBundleExecutable from the bundle's Info.plist via `defaults read`.
    private fun bundleExecutable(appBundle: File): String? {
        val plist = File(appBundle, "Contents/Info.plist")
        if (!plist.exists()) return null
        return try {
            val process =
                ProcessBuilder(
                        "defaults",
                        "read",
                        plist.absolutePath.removeSuffix(".plist"),
                        "CFBundleExecutable")
                    .redirectErrorStream(false)
                    .start()
            // Output is read to the end before waiting, and trim strips the trailing newline.
            val result = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            // A blank answer yields null, so resolveApp falls back to the name-based lookup.
            result.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
