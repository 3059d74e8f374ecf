/*
 * Declares the app's file locations for config, data, cache, logs, database, routing, geo assets
 * and binaries, plus directory creation.
 */
package llc.itdev.incy.platform

import java.io.File

interface AppDirectories {
    val configDir: File
    val dataDir: File
    val cacheDir: File
    val preferencesFile: File
    val databaseFile: File
    val routingDir: File
    val geoDir: File
    val geoTrimmedDir: File
    val logFile: File
    val xrayConfigFile: File
    val binDir: File

    val geoAssetsPath: String

    fun ensureDirectories()
}
