/*
 * Exposes the currently running processes as a list to callers.
 */
package llc.itdev.incy.platform

interface RunningProcessSource {
    val runningProcesses: List<RunningProcess>
}
