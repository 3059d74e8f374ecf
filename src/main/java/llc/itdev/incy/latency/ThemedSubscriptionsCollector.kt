package llc.itdev.incy.latency

import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.domain.model.Subscription

class ThemedSubscriptionsCollector(
    private val downstream: FlowCollector<List<Subscription>>
) : FlowCollector<List<Subscription>> {
    override suspend fun emit(value: List<Subscription>) {
        // A subscription with no premiumConfig or theme is dropped, as is one whose premium is not
        // active or whose theme is disabled. An empty list passes through empty.
        downstream.emit(value.filter { it.premiumConfig?.isPremiumActive == true && it.premiumConfig.theme?.enabled == true })
    }
}
