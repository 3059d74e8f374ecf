package llc.itdev.incy.latency

/**
 * Every field has a default, so UsageStatistics() gives zero totals, an empty week and null
 * last-connection fields.
 */
data class UsageStatistics(
    val totalUpload: Long = 0,
    val totalDownload: Long = 0,
    val totalConnectionTime: Long = 0,
    val connectionsCount: Int = 0,
    val todayUpload: Long = 0,
    val todayDownload: Long = 0,
    val todayConnectionTime: Long = 0,
    val weeklyUsage: List<DailyUsage> = emptyList(),
    val lastConnectedServer: String? = null,
    val lastConnectionTime: Long? = null
)
