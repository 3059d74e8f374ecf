/*
 * Holds one day's upload and download byte counts, keyed by day.
 */
package llc.itdev.incy.latency

data class DailyUsage(
    val day: String,
    val uploadBytes: Long,
    val downloadBytes: Long
)
