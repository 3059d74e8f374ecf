/*
 * Derives display and access facts from a Subscription: its non-blank links in channel, support,
 * website order, and whether premium is active.
 */
package llc.itdev.incy.domain.model

fun Subscription.buildLinks(): List<Pair<SubscriptionLinkType, String>> {
    return listOfNotNull(
        announceURL?.takeIf { it.isNotBlank() }?.let { SubscriptionLinkType.CHANNEL to it },
        supportURL?.takeIf { it.isNotBlank() }?.let { SubscriptionLinkType.SUPPORT to it },
        webPageURL?.takeIf { it.isNotBlank() }?.let { SubscriptionLinkType.WEBSITE to it },
    )
}

fun Subscription.isPremium(): Boolean = premiumConfig?.isPremiumActive ?: false

fun Subscription.isFeatureAllowed(hwid: String): Boolean {
    // A hwid in the admin list is always allowed. Otherwise only non-premium subscriptions whose
    // URL isn't hidden pass.
    if (premiumConfig?.settings?.adminHwids?.contains(hwid) == true) return true
    return !isPremium() && !hideUrl
}
