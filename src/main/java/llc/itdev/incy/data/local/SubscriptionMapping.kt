/*
 * Converts subscription data between the stored record form and the domain model, in both
 * directions. Stored flags are Long columns where any non-zero value reads as true, and the domain
 * writes them back as 1 or 0. Nullable flags stay null either way. Fallback hosts travel through a
 * comma-joined string, and usage info is rebuilt only when an upload or download count is present.
 */
package llc.itdev.incy.data.local

import llc.itdev.incy.Subscription2
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo

/**
 * Builds a domain subscription from a record, narrowing Long counts to Int with toInt. For
 * fallback hosts, " a.com, ,b.com" splits into three pieces, each is trimmed, and the empty one is
 * dropped, giving [a.com, b.com].
 */
internal fun Subscription2.toSubscription() = Subscription(
    id = id,
    name = name,
    customName = customName,
    tunnelDns = tunnelDns,
    tunnelMtu = tunnelMtu?.toInt(),
    profileName = profileName,
    routingProfileName = routingProfileName,
    url = url,
    hwid = hwid,
    isEnabled = isEnabled != 0L,
    lastUpdated = lastUpdated,
    updateInterval = updateInterval,
    updateIntervalOverride = updateIntervalOverride,
    serversCount = serversCount.toInt(),
    userInfo = if (userInfoUpload != null || userInfoDownload != null) {
        // One stored byte counter is enough to build usage info. The missing counter defaults to
        // 0, while total and expire pass through as nullable.
        SubscriptionUserInfo(
            upload = userInfoUpload ?: 0L,
            download = userInfoDownload ?: 0L,
            total = userInfoTotal,
            expire = userInfoExpire,
        )
    } else {
        // With no upload or download stored there is no usage info, so any stored total or expire
        // is dropped on this read.
        null
    },
    supportURL = supportURL,
    webPageURL = webPageURL,
    announceURL = announceURL,
    announce = announce,
    bannerText = bannerText,
    bannerButtonText = bannerButtonText,
    bannerButtonUrl = bannerButtonUrl,
    bannerBgColor = bannerBgColor,
    bannerButtonColor = bannerButtonColor,
    expiryBannerText = expiryBannerText,
    expiryBannerButtonText = expiryBannerButtonText,
    expiryBannerButtonUrl = expiryBannerButtonUrl,
    expiryBannerBgColor = expiryBannerBgColor,
    expiryBannerButtonColor = expiryBannerButtonColor,
    expiryBannerTextColor = expiryBannerTextColor,
    expiryBannerButtonTextColor = expiryBannerButtonTextColor,
    createdAt = createdAt,
    orderIndex = orderIndex.toInt(),
    showOnHome = showOnHome?.let { it != 0L },
    keepExpanded = keepExpanded?.let { it != 0L },
    importedViaCrypt1 = importedViaCrypt1 != 0L,
    hideUrl = hideUrl != 0L,
    hideCheck = hideCheck != 0L,
    // Stored as comma-separated text; blank means no fallback hosts
    fallbackHosts = fallbackHostsCsv
        .takeIf { it.isNotBlank() }
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?: emptyList(),
)

/**
 * Builds a storage record from a domain subscription: true becomes 1L and false becomes 0L, and
 * null usage info writes all four usage columns as null. An empty host list joins to an empty
 * string, which reading turns back into an empty list.
 */
internal fun Subscription.toRecord(): Subscription2 = Subscription2(
    id = id,
    name = name,
    customName = customName,
    profileName = profileName,
    routingProfileName = routingProfileName,
    url = url,
    hwid = hwid,
    isEnabled = if (isEnabled) 1L else 0L,
    lastUpdated = lastUpdated,
    updateInterval = updateInterval,
    serversCount = serversCount.toLong(),
    supportURL = supportURL,
    webPageURL = webPageURL,
    announceURL = announceURL,
    announce = announce,
    userInfoUpload = userInfo?.upload,
    userInfoDownload = userInfo?.download,
    userInfoTotal = userInfo?.total,
    userInfoExpire = userInfo?.expire,
    createdAt = createdAt,
    orderIndex = orderIndex.toLong(),
    showOnHome = showOnHome?.let { if (it) 1L else 0L },
    keepExpanded = keepExpanded?.let { if (it) 1L else 0L },
    importedViaCrypt1 = if (importedViaCrypt1) 1L else 0L,
    fallbackHostsCsv = fallbackHosts.joinToString(","),
    tunnelDns = tunnelDns,
    tunnelMtu = tunnelMtu?.toLong(),
    hideUrl = if (hideUrl) 1L else 0L,
    hideCheck = if (hideCheck) 1L else 0L,
    bannerText = bannerText,
    bannerButtonText = bannerButtonText,
    bannerButtonUrl = bannerButtonUrl,
    expiryBannerText = expiryBannerText,
    expiryBannerButtonText = expiryBannerButtonText,
    expiryBannerButtonUrl = expiryBannerButtonUrl,
    expiryBannerBgColor = expiryBannerBgColor,
    expiryBannerButtonColor = expiryBannerButtonColor,
    expiryBannerTextColor = expiryBannerTextColor,
    expiryBannerButtonTextColor = expiryBannerButtonTextColor,
    bannerBgColor = bannerBgColor,
    bannerButtonColor = bannerButtonColor,
    updateIntervalOverride = updateIntervalOverride,
)
