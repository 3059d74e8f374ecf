/*
 * Fetches a subscription through the profile repository and publishes the outcome as a
 * ServiceEvent in the handler's mutable state. On success, when no config is selected yet, it also
 * selects the first config of the new subscription.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.first

class AddSubscriptionJob(
    private val service: DeepLinkHandler,
    private val link: String,
    private val refresh: Boolean,
) {

    suspend fun run() {
        // A failed Result and a thrown exception both end as an Error event with the failure's
        // message.
        service.mutableState.value = try {
            val result = service.profileRepo.fetchSubscription(link, refresh)
            val failure = result.exceptionOrNull()
            if (failure != null) {
                ServiceEvent.Error("Failed to add subscription: ${failure.message}")
            } else {
                val sub = result.getOrThrow()
                val selected = service.connectionStore.selectedConfig.first()
                // Nothing selected yet: pick the first server of the new subscription
                if (selected == null) {
                    val firstConfigs = service.connectionStore.getConfigsBySubscription(sub.id).first()
                    // A subscription with no configs leaves the selection empty, and Success is
                    // still posted.
                    firstConfigs.firstOrNull()?.let { service.connectionStore.selectConfig(it.id) }
                }
                ServiceEvent.Success("Subscription added: ${sub.displayName}")
            }
        } catch (e: Exception) {
            ServiceEvent.Error("Failed to add subscription: ${e.message}")
        }
    }
}
