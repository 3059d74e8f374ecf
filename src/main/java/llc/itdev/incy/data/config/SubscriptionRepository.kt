package llc.itdev.incy.data.config

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import llc.itdev.incy.domain.model.Subscription

/**
 * Преобразует каждую подписку списка через [repository] и отдаёт отсортированный список.
 */
fun Flow<List<Subscription>>.sorted(repository: SubscriptionRepository): Flow<List<Subscription>> =
    map { list -> list.map { repository.prepare(it) }.sortedWith(OrderTiebreakComparator(ActiveFirstComparator())) }
