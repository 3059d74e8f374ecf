/*
 * Data model for a subscription's configuration, built to be encoded and decoded with
 * kotlinx.serialization. The outer class carries identity, premium status and optional branding,
 * and nests a settings block in which every field is optional.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * The domain, isPremium and settings fields have no defaults, so decoding input that lacks any of
 * them fails. The other outer fields fall back to their defaults when absent.
 */
@Serializable
data class SubscriptionConfig(
    val domain: String,
    val isPremium: Boolean,
    val deviceLimitExceeded: Boolean = false,
    val logoUrl: String? = null,
    val settings: PremiumSettings,
    val theme: ProviderTheme? = null
) {
    /**
     * This is a getter with no backing field, so it is computed on each read and is not
     * serialized. For example, isPremium=true with deviceLimitExceeded=true gives false.
     */
    val isPremiumActive: Boolean get() = isPremium && !deviceLimitExceeded

    /**
     * Every field has a default, so an empty object decodes. Booleans typed as nullable default to
     * null, which keeps "not sent" apart from false. The fragment and colour values stay as raw
     * strings and are not parsed here.
     */
    @Serializable
    data class PremiumSettings(
        val serverDescription: String = "",
        val alwaysHwidEnable: Boolean = false,
        val expiryNotifications: Boolean = false,
        val retention: RetentionPolicy? = null,
        val resolveAddress: String? = null,
        val hostHeader: String? = null,
        val fragmentEnabled: Boolean = false,
        val fragmentLength: String? = null,
        val fragmentInterval: String? = null,
        val fragmentPackets: String? = null,
        val serverAddressResolveEnable: Boolean = false,
        val serverAddressResolveDnsDomain: String? = null,
        val serverAddressResolveDnsIp: String? = null,
        val liteMode: Boolean = false,
        val liteBigButton: Boolean = false,
        val botUrl: String? = null,
        val channelUrl: String? = null,
        val supportUrl: String? = null,
        val botIconKey: String? = null,
        val channelIconKey: String? = null,
        val supportIconKey: String? = null,
        val adminHwids: List<String> = emptyList(),
        val bannerEnabled: Boolean = false,
        val bannerText: String? = null,
        val bannerTextColor: String? = null,
        val bannerButtonTextColor: String? = null,
        val bannerButtonText: String? = null,
        val bannerButtonUrl: String? = null,
        val bannerBgColor: String? = null,
        val bannerButtonColor: String? = null,
        val expiryBannerEnabled: Boolean = false,
        val expiryBannerText: String? = null,
        val expiryBannerTextColor: String? = null,
        val expiryBannerButtonTextColor: String? = null,
        val expiryBannerButtonText: String? = null,
        val expiryBannerButtonUrl: String? = null,
        val expiryBannerBgColor: String? = null,
        val expiryBannerButtonColor: String? = null,
        val forceConnectionStyle: String? = null,
        val defaultPingProtocol: String? = null,
        val defaultSortOrder: String? = null,
        val defaultPingDisplayFormat: String? = null,
        val pingOnUpdate: Boolean? = null,
        val showServerDescription: Boolean = true,
        val announceUrl: String? = null,
        val webPageUrl: String? = null,
        val hideCheck: Boolean? = null,
        val showOnHome: Boolean? = null,
        val keepExpanded: Boolean? = null,
        val tunnelDns: String? = null,
        val tunnelMtu: Int? = null,

        val fallbackHosts: List<String> = emptyList()
    )
}
