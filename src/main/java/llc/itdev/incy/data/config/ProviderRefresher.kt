/*
 * Turns a list of subscriptions into one device registration per distinct provider host.
 */
package llc.itdev.incy.data.config

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.SubscriptionRepository as ProviderConfigRepository
import llc.itdev.incy.domain.model.Subscription

/** Registers this device once per provider host of the given subscriptions. */
class ProviderRefresher(
    private val subscriptionRepository: SubscriptionRepository,
    private val preferences: PreferencesManager,
    private val registerDevice: suspend (String) -> Result<Unit>,
) {
    suspend fun refreshSubscriptions(subscriptions: List<Subscription>) {
        // Subscriptions whose URL yields no host are skipped. distinct keeps two subscriptions on
        // the same host from registering twice. Each registration is awaited before the next
        // starts, and its returned Result is discarded, so a failure reported that way does not
        // stop the rest.
        subscriptions.mapNotNull { ProviderConfigRepository.extractHost(it.url) }
            .distinct()
            .forEach { host -> registerDevice(host) }
    }
}
