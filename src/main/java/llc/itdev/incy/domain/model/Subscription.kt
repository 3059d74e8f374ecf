/*
 * Holds one subscription's settings and server-provided metadata as an immutable serializable
 * record, and derives display and scheduling values from it. Computed properties choose between
 * optional override fields and fallbacks. getNextUpdateTime and updateIntervalText both read the
 * same private effective interval, so an override always wins in both. premiumConfig is excluded
 * from serialization, so after decoding it is null until set again, for example through copy.
 */
package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val customName: String? = null,
    val tunnelDns: String? = null,
    val tunnelMtu: Int? = null,
    val profileName: String? = null,
    val routingProfileName: String? = null,
    val url: String,
    val hwid: String? = null,
    val isEnabled: Boolean = true,
    val lastUpdated: Long? = null,
    val updateInterval: Long? = null,
    val updateIntervalOverride: Long? = null,
    val serversCount: Int = 0,
    val userInfo: SubscriptionUserInfo? = null,
    val supportURL: String? = null,
    val supportEmail: String? = null,
    val webPageURL: String? = null,
    val announceURL: String? = null,
    val announce: String? = null,
    val premiumUrl: String? = null,
    val bannerText: String? = null,
    val bannerButtonText: String? = null,
    val bannerButtonUrl: String? = null,
    val bannerBgColor: String? = null,
    val bannerButtonColor: String? = null,
    val expiryBannerText: String? = null,
    val expiryBannerButtonText: String? = null,
    val expiryBannerButtonUrl: String? = null,
    val expiryBannerBgColor: String? = null,
    val expiryBannerButtonColor: String? = null,
    val expiryBannerTextColor: String? = null,
    val expiryBannerButtonTextColor: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0,
    val showOnHome: Boolean? = null,
    val keepExpanded: Boolean? = null,
    val importedViaCrypt1: Boolean = false,
    val hideUrl: Boolean = false,
    val hideCheck: Boolean = false,
    val fallbackHosts: List<String> = emptyList(),
    @Transient val premiumConfig: SubscriptionConfig? = null, // Premium subscription config — not serialized
) {
    // A null showOnHome counts as shown.
    val isShownOnHome: Boolean
        get() = showOnHome ?: true

    // Effective keepExpanded: real field if set, otherwise derived from premium config
    val resolveKeepExpanded: Boolean
        get() = keepExpanded ?: (premiumConfig?.isPremiumActive == true && premiumConfig?.settings?.keepExpanded == true)

    // Empty strings are skipped like nulls. If all names are empty, the first 30 URL characters
    // plus "..." are used, even when the URL is shorter.
    val displayName: String
        get() = customName?.takeIf { it.isNotEmpty() }
            ?: profileName?.takeIf { it.isNotEmpty() }
            ?: name.takeIf { it.isNotEmpty() }
            ?: url.take(30) + "..."

    // Zero or negative overrides count as absent, matching effectiveUpdateInterval.
    val hasUpdateIntervalOverride: Boolean
        get() = (updateIntervalOverride ?: 0L) > 0L

    // Non-positive values are ignored. If neither field is positive, the result is null.
    private val effectiveUpdateInterval: Long?
        get() = updateIntervalOverride?.takeIf { it > 0 } ?: updateInterval?.takeIf { it > 0 }

    // Falls back to defaultInterval (at least one minute) when no positive interval is set
    fun getNextUpdateTime(defaultInterval: Long): Long {
        // A subscription never updated yields 0. A negative timestamp is clamped to 0.
        val baseTime = lastUpdated?.coerceAtLeast(0L) ?: return 0L
        // A defaultInterval below 60,000 ms is raised to 60,000.
        val interval = effectiveUpdateInterval ?: defaultInterval.coerceAtLeast(60_000L)
        // Caps the sum at Long.MAX_VALUE instead of overflowing into a negative time.
        return baseTime + minOf(interval, Long.MAX_VALUE - baseTime)
    }

    val updateIntervalText: String?
        get() = effectiveUpdateInterval?.let { millis ->
            val hours = millis / (60 * 60 * 1000)
            // Integer division truncates: 36 hours shows "1 д", 90 minutes shows "1 ч", 30 minutes
            // shows "30 мин".
            when {
                hours >= 24 -> "${hours / 24} д"
                hours > 0 -> "$hours ч"
                else -> "${millis / (60 * 1000)} мин"
            }
        }

    /**
     * Returns the base URL without fragment.
     */
    val baseUrl: String
        get() = url.substringBefore("#")

    companion object {
        /**
         * Strips fragment from a full URL string, returns the base URL and the fragment (or null).
         */
        fun splitFragment(raw: String): Pair<String, String?> {
            // With limit 2, later '#' stay in the fragment: "a#b#c" gives ("a", "b#c"). "a#" gives
            // ("a", null).
            val parts = raw.split("#", limit = 2)
            return parts[0] to parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
        }
    }
}
