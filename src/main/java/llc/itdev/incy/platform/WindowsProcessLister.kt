/*
 * Lists running processes that have a known executable path, keeping one entry per path and
 * sorting by ProcessNameComparator.
 */
package llc.itdev.incy.platform

class WindowsProcessLister : RunningProcessSource {

    override val runningProcesses: List<RunningProcess>
        get() {
            val result = mutableListOf<RunningProcess>()
            val seenPaths = mutableSetOf<String>()

            try {
                // A null result from the native call gives an empty list.
                val procs = WindowsNative.listProcesses() ?: return emptyList()
                for (p in procs) {
                    if (p.path.isBlank()) continue
                    // Paths are compared case-insensitively, so the first process seen for an
                    // executable is the one kept.
                    val key = p.path.lowercase()
                    if (key in seenPaths) continue
                    seenPaths.add(key)
                    // Only ".exe" and ".EXE" are removed; a mixed-case suffix such as ".Exe"
                    // stays.
                    val name = p.name.removeSuffix(".exe").removeSuffix(".EXE")
                    result.add(RunningProcess(pid = p.pid, name = name, executablePath = p.path))
                }
            } catch (_: Exception) { }

            return result.sortedWith(ProcessNameComparator())
        }
}
