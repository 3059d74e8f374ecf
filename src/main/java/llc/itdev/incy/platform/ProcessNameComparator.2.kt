package llc.itdev.incy.platform

/**
 * Orders by name ignoring case; names equal after lowercasing compare as equal.
 */
class ProcessNameComparator : Comparator<RunningProcess> {
    override fun compare(a: RunningProcess, b: RunningProcess): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
