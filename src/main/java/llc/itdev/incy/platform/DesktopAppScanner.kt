/*
 * Lists desktop applications by reading .desktop launcher files from the system, user, Flatpak and
 * Snap application directories in a fixed order. Each file is parsed for its [Desktop Entry]
 * group, and hidden or non-application entries are dropped. The Exec line of each remaining entry
 * is resolved to a canonical executable path. The first entry found for a path wins, and the
 * result is sorted by lowercased name.
 */
package llc.itdev.incy.platform

import java.io.File

class DesktopAppScanner : InstalledAppsProvider {

    /**
     * Order matters: a system entry is kept over a user or Flatpak entry that resolves to the same
     * executable.
     */
    private val desktopFileDirs = listOf(
        "/usr/share/applications",
        "/usr/local/share/applications",
        System.getProperty("user.home") + "/.local/share/applications",
        "/var/lib/flatpak/exports/share/applications",
        System.getProperty("user.home") + "/.local/share/flatpak/exports/share/applications",
        "/snap/applications"
    )

    override fun getInstalledApps(): List<InstalledApp> {
        val apps = mutableListOf<InstalledApp>()
        val seen = mutableSetOf<String>()

        for (dirPath in desktopFileDirs) {
            val dir = File(dirPath)
            if (!dir.exists() || !dir.isDirectory) continue

            // listFiles returns null for an unreadable directory, which the safe call turns into
            // no entries. Files that fail to parse are skipped.
            dir.listFiles { file -> file.extension == "desktop" }?.forEach { file ->
                parseDesktopFile(file)?.let { app ->
                    if (app.executablePath !in seen) {
                        seen.add(app.executablePath)
                        apps.add(app)
                    }
                }
            }
        }

        return apps.sortedWith(AppNameComparator())
    }

    private fun parseDesktopFile(file: File): InstalledApp? {
        return try {
            val lines = file.readLines()
            var inDesktopEntry = false
            var name: String? = null
            var exec: String? = null
            var icon: String? = null
            var noDisplay = false
            var hidden = false
            var type: String? = null

            for (line in lines) {
                val trimmed = line.trim()
                when {
                    // Every group header resets the state, so keys in action or other groups after
                    // [Desktop Entry] are ignored.
                    trimmed.startsWith("[") -> {
                        inDesktopEntry = trimmed == "[Desktop Entry]"
                    }
                    inDesktopEntry -> {
                        when {
                            // Name keeps its first value while the other keys keep their last.
                            // Localized keys such as Name[fr]= do not match the Name= prefix.
                            trimmed.startsWith("Name=") && name == null ->
                                name = trimmed.substringAfter("Name=")
                            trimmed.startsWith("Exec=") ->
                                exec = trimmed.substringAfter("Exec=")
                            trimmed.startsWith("Icon=") ->
                                icon = trimmed.substringAfter("Icon=")
                            trimmed.startsWith("NoDisplay=") ->
                                noDisplay = trimmed.substringAfter("NoDisplay=").equals("true", ignoreCase = true)
                            trimmed.startsWith("Hidden=") ->
                                hidden = trimmed.substringAfter("Hidden=").equals("true", ignoreCase = true)
                            trimmed.startsWith("Type=") ->
                                type = trimmed.substringAfter("Type=")
                        }
                    }
                }
            }

            if (noDisplay || hidden) return null
            // An entry with no Type= key is still accepted.
            if (type != null && type != "Application") return null
            if (name == null || exec == null) return null

            // Entries whose Exec cannot be resolved to an existing executable, including wrapper
            // launchers, are dropped.
            val execPath = resolveDesktopExecutable(exec) ?: return null

            InstalledApp(
                name,
                execPath,
                icon
            )
        } catch (_: Exception) {
            // An unreadable or malformed file yields null instead of stopping the scan.
            null
        }
    }

    companion object {
        /**
         * Splits an Exec= value into arguments (honouring quotes and backslash escapes),
         * skips a leading env prefix and returns the canonical path of the executable.
         * Returns null for wrappers such as flatpak, snap or shells.
         */
        internal fun resolveDesktopExecutable(
            exec: String,
            searchPath: List<File> = (System.getenv("PATH") ?: "")
                .split(File.pathSeparator)
                .filter { it.isNotBlank() }
                .map { File(it) }
        ): String? {
            val tokens = mutableListOf<String>()
            val current = StringBuilder()
            var quote: Char? = null
            var escaped = false

            // Example: env FOO=1 "/opt/My App/run" %U becomes the tokens env, FOO=1, /opt/My
            // App/run and %U. The env step below then removes the first two.
            exec.forEach { ch ->
                when {
                    // A backslash escapes the next character even inside quotes. Only the same
                    // quote character closes a quote, so 'a"b' becomes the single token a"b.
                    escaped -> {
                        current.append(ch)
                        escaped = false
                    }
                    ch == '\\' -> escaped = true
                    quote != null && ch == quote -> quote = null
                    quote != null -> current.append(ch)
                    ch == '"' || ch == '\'' -> quote = ch
                    ch.isWhitespace() -> {
                        if (current.isNotEmpty()) {
                            tokens.add(current.toString())
                            current.clear()
                        }
                    }
                    else -> current.append(ch)
                }
            }

            // An unclosed quote or a trailing backslash makes the whole line unusable.
            if (quote != null || escaped) return null
            if (current.isNotEmpty()) tokens.add(current.toString())
            if (tokens.isEmpty()) return null

            // Strips env plus any leading NAME=VALUE words and -- separators. An option such as -i
            // stops the loop and is then rejected below because it starts with '-'.
            if (File(tokens.first()).name == "env") {
                tokens.removeAt(0)
                while (true) {
                    val next = tokens.firstOrNull() ?: break
                    if (!next.contains('=') && next != "--") break
                    tokens.removeAt(0)
                }
            }

            val candidate = tokens.firstOrNull() ?: return null
            val candidateName = File(candidate).name
            // Launchers that go through flatpak, snap or a shell give null, so such entries never
            // appear in the list.
            if (candidateName in setOf("flatpak", "snap", "sh", "bash", "zsh", "env") ||
                candidate.startsWith('-')
            ) {
                return null
            }

            // Absolute paths are used as given. Any other name, including a relative one like
            // bin/app, is tried under each searchPath entry in order, and the first executable
            // file wins.
            val executable = when {
                candidate.startsWith('/') -> File(candidate)
                else -> searchPath.asSequence()
                    .map { File(it, candidate) }
                    .firstOrNull { it.isFile && it.canExecute() }
            } ?: return null

            // This check also rejects an absolute path that is missing or not executable.
            // canonicalPath follows symlinks, so two links to one binary share one duplicate key.
            return executable
                .takeIf { it.isFile && it.canExecute() }
                ?.canonicalPath
        }
    }

    private class AppNameComparator : Comparator<InstalledApp> {
        /**
         * Compares lowercased names so that sorting ignores case. Apps with equal names keep their
         * scan order because sortedWith is stable.
         */
        override fun compare(a: InstalledApp, b: InstalledApp): Int {
            return a.name.lowercase().compareTo(b.name.lowercase())
        }
    }
}
