/*
 * Checks that SortedSubscriptionFlow orders subscriptions by orderIndex first and by createdAt
 * when indexes are equal.
 */
package llc.itdev.incy.latency

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.domain.model.Subscription

class SortedSubscriptionFlowTest {
    private fun sub(id: String, order: Int, created: Long) =
        Subscription(id = id, name = id, url = "https://127.0.0.1/$id", orderIndex = order, createdAt = created)

    @Test
    fun subscriptionsFollowTheUserOrderThenAge() = runBlocking {
        val source = flowOf(listOf(sub("c", 1, 5), sub("a", 0, 9), sub("b", 1, 2)))
        // a has index 0, while b and c share index 1 and b was created earlier (2 before 5).
        assertEquals(listOf("a", "b", "c"), SortedSubscriptionFlow(source).first().map { it.id })
    }
}
