/*
 * Re-emits each list from the source flow sorted by SubscriptionComparator.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.domain.model.Subscription

class SortedSubscriptionFlow(
    private val source: Flow<List<Subscription>>,
) : Flow<List<Subscription>> {

    override suspend fun collect(collector: FlowCollector<List<Subscription>>) {
        // sortedWith builds a new list on each emission, so the upstream list keeps its order.
        source.collect { subscriptions ->
            collector.emit(subscriptions.sortedWith(SubscriptionComparator()))
        }
    }
}
