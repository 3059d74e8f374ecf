package llc.itdev.incy.data.local

import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import java.io.File
import java.util.Properties

/**
 * Opens the SQLite database, creating the schema on first run and adding any columns missing from
 * older files before handing out the database.
 */
object DatabaseOpener {
    fun openDatabase(dbFile: File = AppPaths.databaseFile): IncyDatabase {
        val dbDir = dbFile.parentFile
        if (dbDir != null && !dbDir.exists()) {
            // mkdirs can return false when another process created the directory first, so the
            // check for existence is done again before reporting failure.
            if (!dbDir.mkdirs() && !dbDir.exists()) {
                System.err.println("[DB] FATAL: Failed to create database directory: ${dbDir.absolutePath}")
            }
        }
        val path = dbFile.absolutePath
        System.err.println("[DB] Database path: $path (exists=${dbFile.exists()}, dir=${dbDir?.exists()})")
        val driver = JdbcSqliteDriver(
            url = "jdbc:sqlite:$path",
            properties = Properties().apply { put("journal_mode", "WAL"); put("busy_timeout", "5000") },
        )

        // Bootstrap: on a fresh DB (user_version = 0) create the current tables
        val version = driver.executeQuery(
            identifier = null, sql = "PRAGMA user_version", mapper = { c: SqlCursor ->
                QueryResult.Value(if (c.next().value) c.getLong(0)?.toInt() ?: 0 else 0)
            }, parameters = 0
        ).value
        // A user_version of 0 can also mean an existing file whose tables were never stamped, so
        // the servers table decides whether the schema is created.
        if (version == 0) {
            // If servers table doesn't exist yet, this is a fresh install →
            // create the full schema from SQLDelight
            val tableExists = driver.executeQuery(
                identifier = null,
                sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='servers'",
                mapper = { c: SqlCursor ->
                    QueryResult.Value(if (c.next().value) (c.getLong(0) ?: 0L) > 0L else false)
                }, parameters = 0
            ).value
            if (!tableExists) {
                IncyDatabase.Schema.create(driver)
            }
            // Set even when tables already existed, so this bootstrap runs at most once per file.
            driver.execute(null, "PRAGMA user_version = 1", 0)
        }
        // Incremental column migrations
        IncyDatabase(driver).transaction {
            // Every ALTER and the interval copy run in one transaction, so a failure partway
            // leaves no half-migrated table.
            applyColumnMigrations(driver, this)
        }
        // Restrict file permissions so only the owner can read/write the database
        restrictFilePermissions(dbFile)
        // Column migrations must finish before this instance is returned, or generated queries
        // could name columns that are not there yet.
        return IncyDatabase(driver)
    }

    /**
     * Adds [columns] to [table] if they don't already exist.
     * Column definitions like "hwid TEXT" are split on the first space:
     * the part before it is checked case-insensitively, the full
     * string is passed to ALTER TABLE ADD COLUMN.
     *
     * @return List of column names that were actually added.
     * @throws IllegalStateException if [table] does not exist.
     */
    private fun addMissingColumns(driver: SqlDriver, table: String, columns: List<String>): List<String> {
        val existing = driver.executeQuery(
            identifier = null, sql = "PRAGMA table_info($table)", mapper = { cursor: SqlCursor ->
                val names = mutableSetOf<String>()
                while (cursor.next().value) {
                    // Column 1 of table_info is the column name; it is lowercased because SQLite
                    // matches names case-insensitively.
                    cursor.getString(1)?.lowercase()?.let { names.add(it) }
                }
                QueryResult.Value(names)
            }, parameters = 0
        ).value
        // Guard: if the table doesn't exist, bail out early with a clear message.
        if (existing.isEmpty()) {
            throw IllegalStateException("Missing database table: $table")
        }
        // A duplicate entry in columns would be added twice and fail; the list must hold each name
        // once.
        val added = columns.filter { it.substringBefore(' ').lowercase() !in existing }
        for (colDef in added) {
            driver.execute(null, "ALTER TABLE $table ADD COLUMN $colDef", 0)
        }
        // Only names are returned, e.g. "hwid TEXT" gives "hwid", so callers can test membership
        // by name.
        return added.map { it.substringBefore(' ') }
    }

    private fun restrictFilePermissions(file: File) {
        try {
            if (OsDetector.isWindows) {
                OsDetector.restrictWindowsPermissions(file.absolutePath)
            } else {
                // Each call with ownerOnly=false clears the bit for everyone, then ownerOnly=true
                // restores it for the owner alone, giving rw for the owner only.
                file.setReadable(false, false)
                file.setReadable(true, true)
                file.setWritable(false, false)
                file.setWritable(true, true)
                file.setExecutable(false, false)
            }
        } catch (_: Exception) {}
    }

    private fun applyColumnMigrations(driver: SqlDriver, twr: TransactionWithoutReturn) {
        val subNew = addMissingColumns(
            driver, "subscriptions", listOf(
                "hwid TEXT",
                "orderIndex INTEGER NOT NULL DEFAULT 0",
                "routingProfileName TEXT",
                "showOnHome INTEGER",
                "keepExpanded INTEGER",
                "profileName TEXT",
                "customName TEXT",
                "tunnelDns TEXT",
                "tunnelMtu INTEGER",
                "importedViaCrypt1 INTEGER NOT NULL DEFAULT 0",
                "fallbackHostsCsv TEXT NOT NULL DEFAULT ''",
                "hideUrl INTEGER NOT NULL DEFAULT 0",
                "bannerText TEXT",
                "bannerButtonText TEXT",
                "bannerButtonUrl TEXT",
                "expiryBannerText TEXT",
                "expiryBannerButtonText TEXT",
                "expiryBannerButtonUrl TEXT",
                "expiryBannerBgColor TEXT",
                "expiryBannerButtonColor TEXT",
                "expiryBannerTextColor TEXT",
                "expiryBannerButtonTextColor TEXT",
                "bannerBgColor TEXT",
                "bannerButtonColor TEXT",
                "hideCheck INTEGER NOT NULL DEFAULT 0",
                "updateIntervalOverride INTEGER",
            )
        )
        // When updateIntervalOverride was just added, move a stored updateInterval of
        // 1_800_000L (30 min) into it and clear updateInterval for those rows.
        if ("updateIntervalOverride" in subNew) {
            // Runs only on the migration that created the column, so later updateInterval values
            // of 1800000 are left as they are.
            driver.execute(
                null,
                "UPDATE subscriptions SET updateIntervalOverride = updateInterval, updateInterval = NULL WHERE updateInterval = 1800000",
                0,
            )
        }
        addMissingColumns(
            driver, "servers",
            listOf(
                "wgAddress TEXT",
                "wgReserved TEXT",
                "wgMtu INTEGER",
                "noises TEXT",
                "wgPresharedKey TEXT",
                "wgAllowedIPs TEXT",
                "wgPersistentKeepalive INTEGER",
                "wgDns TEXT",
                "amneziaConfText TEXT",
                "username TEXT",
                "sstpSni TEXT",
                "sstpDns TEXT",
                "sstpAllowInsecure INTEGER NOT NULL DEFAULT 0",
                "sstpCaCert TEXT",
                "ocGroup TEXT",
                "ocSni TEXT",
                "ocAllowInsecure INTEGER NOT NULL DEFAULT 0",
                "ocServerCertSha256 TEXT",
                "originalUrl TEXT",
            )
        )
    }
}
