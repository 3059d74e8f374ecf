/*
 * Serves the running-process list by forwarding to a platform-specific lister, chosen once when
 * the object initializes.
 */
package llc.itdev.incy.platform

object ProcessListProvider : RunningProcessSource {
    private val delegate: RunningProcessSource = when {
        OsDetector.isWindows -> WindowsProcessLister()
        // Mac uses the same lister as the default branch.
        OsDetector.isMac -> RunningProcessLister()
        else -> RunningProcessLister()
    }

    override val runningProcesses: List<RunningProcess>
        get() = delegate.runningProcesses
}
