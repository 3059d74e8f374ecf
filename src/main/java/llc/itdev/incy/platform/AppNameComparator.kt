/*
 * Orders installed apps by name, ignoring case, so equal-except-case names compare as equal.
 */
package llc.itdev.incy.platform

class AppNameComparator : Comparator<InstalledApp> {
    override fun compare(o1: InstalledApp, o2: InstalledApp): Int =
        compareValues(o1.name.lowercase(), o2.name.lowercase())
}
