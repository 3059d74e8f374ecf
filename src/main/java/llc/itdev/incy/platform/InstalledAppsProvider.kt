package llc.itdev.incy.platform

/**
 * How entries are ordered and filtered is up to each implementation.
 */
interface InstalledAppsProvider {
    /**
     * Returns the list of installed applications.
     */
    fun getInstalledApps(): List<InstalledApp>

    /** The provider for this OS. */
    companion object : InstalledAppsProvider by OsInstalledAppsProvider
}
