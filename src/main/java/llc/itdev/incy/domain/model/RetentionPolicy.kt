/*
 * Holds a serializable retention-offer setup and decides whether it applies to a subscription's
 * next payment. daysRemaining returns null unless isValid passes, and isWithinRetention treats
 * null or zero remaining days as outside the window. Companion helpers fill message placeholders,
 * limit display to once per day and build per-version, per-subscription storage keys.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import java.net.URI
import kotlin.math.ceil

@Serializable
data class RetentionPolicy(
    private val version: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
    val buttonText: String = "",
    private val mode: String = "within",
    private val days: Int = 3,
    val expiredBannerText: String = "",
) {
    fun isValid(): Boolean {
        if (version.isBlank() || title.isBlank() || body.isBlank() || buttonText.isBlank() || expiredBannerText.isBlank()) return false
        if (days !in 1..30) return false
        if (mode !in setOf("within", "exact")) return false
        return try {
            val uri = URI(url)
            // Only an https URL with a non-blank host and no user info passes, and a malformed URL
            // throws and yields false.
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
        } catch (_: Throwable) {
            false
        }
    }

    fun daysRemaining(nextPaymentDate: Long?, nowMs: Long = System.currentTimeMillis()): Int? {
        if (!isValid() || nextPaymentDate == null || nextPaymentDate <= 0) return null
        // nextPaymentDate is in seconds; far-future values are rejected
        if (nextPaymentDate >= 4070908800L) return null
        val diffMs = nextPaymentDate * 1000 - nowMs
        if (diffMs <= 0) return 0
        // Partial days round up, so 25 hours remaining gives ceil(1.04) = 2.
        return ceil(diffMs / 86_400_000.0).toInt()
    }

    fun isWithinRetention(nextPaymentDate: Long?, nowMs: Long): Boolean {
        val remaining = daysRemaining(nextPaymentDate, nowMs) ?: return false
        if (remaining <= 0) return false
        // With days = 3, "within" accepts 1, 2 or 3 remaining days, while "exact" accepts only 3.
        return if (mode == "exact") remaining == days else remaining <= days
    }

    companion object {
        fun formatMessage(template: String, subscriptionName: String, days: Int): String =
            template.replace("{days}", days.toString()).replace("{subscription}", subscriptionName)

        fun isCooldownElapsed(lastShownMs: Long, nowMs: Long): Boolean {
            // A non-positive timestamp means never shown, so the cooldown counts as elapsed.
            if (lastShownMs <= 0) return true
            return (nowMs - lastShownMs) >= 86_400_000L
        }

        fun storageKey(version: String, subscriptionId: Long): String =
            "retention_${version}_${subscriptionId}"
    }
}
