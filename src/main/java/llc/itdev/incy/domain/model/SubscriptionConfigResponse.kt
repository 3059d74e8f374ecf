/*
 * Holds a deserialized subscription-config reply in which every field except success may be
 * absent, and converts it into a SubscriptionConfig.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionConfigResponse(
    val success: Boolean,
    val error: String? = null,
    val domain: String? = null,
    val isPremium: Boolean? = null,
    val deviceLimitExceeded: Boolean? = null,
    val logoUrl: String? = null,
    val settings: SubscriptionConfig.PremiumSettings? = null,
    val theme: ProviderTheme? = null
) {
    /**
     * Absent flags become false, an absent domain becomes empty, absent settings get default
     * PremiumSettings, logoUrl and theme stay null, and success and error are dropped.
     */
    fun toSubscriptionConfig(): SubscriptionConfig {
        return SubscriptionConfig(
            domain = domain ?: "",
            isPremium = isPremium ?: false,
            deviceLimitExceeded = deviceLimitExceeded ?: false,
            logoUrl = logoUrl,
            settings = settings ?: SubscriptionConfig.PremiumSettings(),
            theme = theme
        )
    }
}
