/*
 * Holds immutable usage figures: lifetime and today's bytes and connection minutes, a connection
 * count, weekly DailyUsage entries and the last connection.
 */
package llc.itdev.incy.latency

/**
 * Every field has a default, so UsageStatistics() with no arguments gives zeros, an empty week and
 * null last-connection fields.
 */
data class UsageStatistics(
    val totalUploadBytes: Long = 0,
    val totalDownloadBytes: Long = 0,
    val totalConnectionTimeMinutes: Long = 0,
    val connectionsCount: Int = 0,
    val todayUploadBytes: Long = 0,
    val todayDownloadBytes: Long = 0,
    val todayConnectionTimeMinutes: Long = 0,
    val weeklyUsage: List<DailyUsage> = emptyList(),
    val lastConnectedServer: String? = null,
    val lastConnectedAt: Long? = null
)
