/*
 * Orders running processes by name, ignoring case.
 */
package llc.itdev.incy.platform

class ProcessNameComparator : Comparator<RunningProcess> {
    override fun compare(o1: RunningProcess, o2: RunningProcess): Int =
        compareValues(o1.name.lowercase(), o2.name.lowercase())
}
