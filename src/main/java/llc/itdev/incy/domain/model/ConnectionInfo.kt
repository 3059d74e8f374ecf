/*
 * Holds session and cumulative upload/download byte counts plus an optional connection start time,
 * and derives display values from them. Only the session counters are formatted, and a null start
 * time marks the disconnected state.
 */
package llc.itdev.incy.domain.model

import llc.itdev.incy.util.DurationFormat
import llc.itdev.incy.util.FileSizeFormatter

data class ConnectionInfo(
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val totalUploadBytes: Long = 0L,
    val totalDownloadBytes: Long = 0L,
    val connectedSince: Long? = null
) {
    val formattedUpload: String
        get() = FileSizeFormatter.formatSize(uploadBytes)
    
    val formattedDownload: String
        get() = FileSizeFormatter.formatSize(downloadBytes)
    
    val connectionDuration: String
        get() {
            // A null start time skips the formatter and yields the fixed "00:00" placeholder.
            return if (connectedSince != null) {
                DurationFormat.formatElapsedClock(connectedSince)
            } else {
                "00:00"
            }
        }
    
    /**
     * Depends only on the start time, not on any byte counts.
     */
    val isConnected: Boolean
        get() = connectedSince != null

    /**
     * The label is ConnectionStats, and the derived properties are not included.
     */
    override fun toString(): String =
        "ConnectionStats(uploadBytes=$uploadBytes, downloadBytes=$downloadBytes, totalUploadBytes=$totalUploadBytes, totalDownloadBytes=$totalDownloadBytes, connectedSince=$connectedSince)"
}
