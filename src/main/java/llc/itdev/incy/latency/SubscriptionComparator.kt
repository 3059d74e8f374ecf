package llc.itdev.incy.latency

import llc.itdev.incy.domain.model.Subscription

/** Subscriptions in the user's order (orderIndex), older first where the order is equal. */
class SubscriptionComparator : Comparator<Subscription> {
    /**
     * Ties on orderIndex fall to createdAt ascending, e.g. order 0 created at 5 comes before order
     * 0 created at 9.
     */
    override fun compare(a: Subscription, b: Subscription): Int =
        compareValuesBy(a, b, { it.orderIndex }, { it.createdAt })
}
