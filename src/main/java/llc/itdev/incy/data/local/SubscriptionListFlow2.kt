/*
 * Adapts a flow of stored subscription record lists into a flow of domain subscriptions.
 * Collecting it collects the upstream through a collector that converts each emitted list before
 * passing it on.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.Subscription2
import llc.itdev.incy.domain.model.Subscription

/**
 * Maps every list emitted by [upstream] from stored records to domain subscriptions.
 */
class SubscriptionListFlow2(
    private val upstream: Flow<List<Subscription2>>,
) : Flow<List<Subscription>> {
    override suspend fun collect(collector: FlowCollector<List<Subscription>>) {
        upstream.collect(SubscriptionListCollector(collector))
    }

    class SubscriptionListCollector(
        private val downstream: FlowCollector<List<Subscription>>,
    ) : FlowCollector<List<Subscription2>> {
        override suspend fun emit(value: List<Subscription2>) {
            // Emits a new list with one mapped element per record, in the same order.
            downstream.emit(value.map { it.toSubscription() })
        }
    }
}
