/*
 * Exposes each upstream subscription list filtered to the entries whose premium is active and
 * whose theme is enabled, leaving order unchanged.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import llc.itdev.incy.domain.model.Subscription

class ThemedSubscriptionsFlow(
    private val upstream: Flow<List<Subscription>>
) : Flow<List<Subscription>> {
    override suspend fun collect(collector: FlowCollector<List<Subscription>>) {
        upstream.collect(ThemedSubscriptionsCollector(collector))
    }
}
