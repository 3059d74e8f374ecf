/*
 * Holds a subscription's upload and download counters, an optional traffic cap and an optional
 * expiry time, built from a semicolon-separated key=value string by parse. The ratio, used and
 * remaining figures all use the sum of upload and download. A null or non-positive total counts as
 * unlimited. The expiry checks compare expire, kept in seconds, against the current clock.
 */
package llc.itdev.incy.domain.model

import kotlin.math.ceil
import kotlinx.serialization.Serializable
import llc.itdev.incy.util.DurationFormat
import llc.itdev.incy.util.FileSizeFormatter

@Serializable
data class SubscriptionUserInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long? = null,
    /** UNIX seconds, or `null` when unknown. */
    val expire: Long? = null
) {
    /**
     * Returns 0 when there is no positive cap, so 300 used of a 200 cap gives 1.5, which is
     * clamped to 1.
     */
    val usageRatio: Float
        get() {
            val cap = total ?: return 0f
            if (cap <= 0L) return 0f
            return (usedTraffic.toFloat() / cap).coerceIn(0f, 1f)
        }

    val isUnlimited: Boolean
        get() = total == null || total <= 0L

    fun isExpired(): Boolean {
        val exp = expire ?: return false
        return System.currentTimeMillis() > exp * 1000L
    }

    fun getExpireLabelRes(): Int? {
        val exp = expire ?: return null
        return DurationFormat.daysUntil(exp * 1000L)
    }

    /**
     * True only when expiry is still ahead and at most 3 days away, with part days rounding up, so
     * 3 days and 1 second counts as 4 and gives false.
     */
    fun isExpiringSoon(): Boolean {
        val exp = expire ?: return false
        val nowSec = System.currentTimeMillis() / 1000L
        val diff = exp - nowSec
        return diff > 0 && ceil(diff.toDouble() / 86400.0) <= 3.0
    }

    fun formatUsed(): String = FileSizeFormatter.formatSize(usedTraffic)

    fun formatRemaining(): String {
        if (isUnlimited) return "∞"
        val cap = total ?: return FileSizeFormatter.formatSize(Long.MAX_VALUE)
        return FileSizeFormatter.formatSize((cap - usedTraffic).coerceAtLeast(0L))
    }

    private val usedTraffic: Long
        get() = upload + download

    companion object {
        /**
         * Parses a string of `key=value` pairs separated by `;`.
         */
        fun parse(raw: String): SubscriptionUserInfo {
            val pairs = raw.split(";")
                .associate { token ->
                    val parts = token.trim().split("=", limit = 2)
                    // Tokens without '=' all map to an empty key, and a repeated key keeps its
                    // last value.
                    if (parts.size == 2) parts[0].trim().lowercase() to parts[1].trim() else "" to ""
                }

            // Values too large to be seconds are treated as milliseconds and converted to seconds.
            var expire: Long? = pairs["expire"]?.toLongOrNull()?.takeIf { it > 0 }
            // For example, an expire of 40000000000 becomes 40000000.
            if (expire != null && expire > 32_000_000_000L) {
                expire /= 1000
            }

            // A missing or non-numeric upload or download becomes 0, while a missing total stays
            // null and so reads as unlimited.
            return SubscriptionUserInfo(
                upload = pairs["upload"]?.toLongOrNull() ?: 0L,
                download = pairs["download"]?.toLongOrNull() ?: 0L,
                total = pairs["total"]?.toLongOrNull(),
                expire = expire
            )
        }
    }
}
