/*
 * Lists processes owned by the current OS user through ProcessHandle. Only processes whose command
 * is an absolute path are kept. They are de-duplicated by exact executable path and sorted by
 * lowercased file name. The list is rebuilt on every read of the property.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.stream.Stream

class RunningProcessLister : RunningProcessSource {

    override val runningProcesses: List<RunningProcess>
        get() {
        val currentUser = System.getProperty("user.name")
        // use closes the stream. distinctBy keeps the first process seen for each path, so
        // multiple instances of one binary collapse to one entry.
        return ProcessHandle.allProcesses()
            .use { stream: Stream<ProcessHandle> ->
                stream
                    .map { handle -> lookupProcess(currentUser, handle) }
                    .filter { it != null }
                    .map { it!! }
                    .toList()
            }
            .distinctBy { it.executablePath }
            .sortedWith(ProcessNameComparator())
    }

    private fun lookupProcess(currentUser: String, handle: ProcessHandle): RunningProcess? {
        // Any exception while querying a process turns into null, and that process is skipped.
        return runCatching {
                val info = handle.info()
                val user = info.user().orElse("")
                // A missing command becomes an empty string, which fails the leading-slash check.
                val cmd = info.command().orElse("")
                if (user != currentUser || !cmd.startsWith('/')) {
                    return@runCatching null
                }
                RunningProcess(
                    pid = handle.pid().toInt(),
                    name = File(cmd).name,
                    executablePath = cmd,
                )
            }
            .getOrNull()
    }
}
