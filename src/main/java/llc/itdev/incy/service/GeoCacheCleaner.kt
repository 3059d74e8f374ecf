package llc.itdev.incy.service

import java.io.File
import llc.itdev.incy.platform.AppPaths

/**
 * Removes the trimmed geo data cache directory.
 */
class GeoCacheCleaner {
    fun deleteGeoCache() {
        try {
            // Deleting is best-effort and may leave part of the tree when some file cannot be
            // removed.
            File(AppPaths.dataDir, "geo_trimmed").deleteRecursively()
        } catch (e: Exception) {
            // Best-effort cleanup.
        }
    }
}
