/*
 * Holds one row of the Subscriptions table as an immutable value, with one property per column in
 * the same order as the SELECT lists in SubscriptionQueries, whose mappers build it from cursor
 * columns 0 to 41. The data class supplies equals, hashCode and copy over all 42 properties;
 * toString is the only member replaced.
 */
package llc.itdev.incy

/**
 * Property order must stay in step with the constructor calls in SubscriptionQueries, which pass
 * arguments by position: swapping two properties of the same type, such as hideUrl and hideCheck,
 * still compiles but puts each value in the other's field. The non-null types here match the
 * columns the read mappers unwrap with !!, so a row holding NULL in any of them fails while it is
 * mapped and never reaches this class.
 */
data class Subscription2(
    val id: String,
    val name: String,
    val customName: String?,
    val profileName: String?,
    val routingProfileName: String?,
    val url: String,
    val hwid: String?,
    val isEnabled: Long,
    val lastUpdated: Long?,
    val updateInterval: Long?,
    val serversCount: Long,
    val supportURL: String?,
    val webPageURL: String?,
    val announceURL: String?,
    val announce: String?,
    val userInfoUpload: Long?,
    val userInfoDownload: Long?,
    val userInfoTotal: Long?,
    val userInfoExpire: Long?,
    val createdAt: Long,
    val orderIndex: Long,
    val showOnHome: Long?,
    val keepExpanded: Long?,
    val importedViaCrypt1: Long,
    val fallbackHostsCsv: String,
    val tunnelDns: String?,
    val tunnelMtu: Long?,
    val hideUrl: Long,
    val hideCheck: Long,
    val bannerText: String?,
    val bannerButtonText: String?,
    val bannerButtonUrl: String?,
    val expiryBannerText: String?,
    val expiryBannerButtonText: String?,
    val expiryBannerButtonUrl: String?,
    val expiryBannerBgColor: String?,
    val expiryBannerButtonColor: String?,
    val expiryBannerTextColor: String?,
    val expiryBannerButtonTextColor: String?,
    val bannerBgColor: String?,
    val bannerButtonColor: String?,
    val updateIntervalOverride: Long?,
) {
    // Rows print under the table's name.
    override fun toString(): String =
        "Subscriptions(id=$id, name=$name, customName=$customName, profileName=$profileName" +
            ", routingProfileName=$routingProfileName, url=$url, hwid=$hwid, isEnabled=$isEnabled" +
            ", lastUpdated=$lastUpdated, updateInterval=$updateInterval, serversCount=$serversCount" +
            ", supportURL=$supportURL, webPageURL=$webPageURL, announceURL=$announceURL, announce=$announce" +
            ", userInfoUpload=$userInfoUpload, userInfoDownload=$userInfoDownload, userInfoTotal=$userInfoTotal" +
            ", userInfoExpire=$userInfoExpire, createdAt=$createdAt, orderIndex=$orderIndex" +
            ", showOnHome=$showOnHome, keepExpanded=$keepExpanded, importedViaCrypt1=$importedViaCrypt1" +
            ", fallbackHostsCsv=$fallbackHostsCsv, tunnelDns=$tunnelDns, tunnelMtu=$tunnelMtu" +
            ", hideUrl=$hideUrl, hideCheck=$hideCheck, bannerText=$bannerText" +
            ", bannerButtonText=$bannerButtonText, bannerButtonUrl=$bannerButtonUrl" +
            ", expiryBannerText=$expiryBannerText, expiryBannerButtonText=$expiryBannerButtonText" +
            ", expiryBannerButtonUrl=$expiryBannerButtonUrl, expiryBannerBgColor=$expiryBannerBgColor" +
            ", expiryBannerButtonColor=$expiryBannerButtonColor, expiryBannerTextColor=$expiryBannerTextColor" +
            ", expiryBannerButtonTextColor=$expiryBannerButtonTextColor, bannerBgColor=$bannerBgColor" +
            ", bannerButtonColor=$bannerButtonColor, updateIntervalOverride=$updateIntervalOverride)"
}
