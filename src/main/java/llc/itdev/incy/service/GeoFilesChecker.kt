/*
 * Reports true only when geoip.dat and geosite.dat are both readable, non-empty regular files in
 * the given directory.
 */
package llc.itdev.incy.service

import java.io.File

object GeoFilesChecker {
    fun hasGeoFiles(assetDir: File): Boolean {
        return listOf("geoip.dat", "geosite.dat").all { name ->
            val file = File(assetDir, name)
            file.isFile && file.canRead() && file.length() > 0L
        }
    }
}
