package llc.itdev.incy.service

/** How an imported backup is applied: added to the local data, or in place of it. */
enum class BackupSettings {
    /**
     * Entries already on the device stay; the backup's are added to them.
     */
    MERGE,
    REPLACE,
}
