package llc.itdev.incy.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import llc.itdev.incy.domain.model.Subscription

class SubscriptionLocalSource(private val db: IncyDatabase) {

    private val queries get() = db.subscriptionsQueries

    fun observeAll(): Flow<List<Subscription>> =
        queries.getAllSubscriptions()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map { it.toSubscription() } }

    fun observeAllOrdered(): Flow<List<Subscription>> =
        queries.getAllSubscriptions()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map { it.toSubscription() } }

    /**
     * Returns null when no row has this id.
     */
    suspend fun getById(id: String): Subscription? = withContext(Dispatchers.IO) {
        queries.getSubscriptionById(id).executeAsOneOrNull()?.toSubscription()
    }

    suspend fun insert(subscription: Subscription) {
        withContext(Dispatchers.IO) {
            queries.insertOrReplace(subscription.toRecord())
        }
    }

    suspend fun insertWithCallback(subscription: Subscription, ) {
        withContext(Dispatchers.IO) {
            queries.insertOrReplace(subscription.toRecord())
        }
    }

    suspend fun update(subscription: Subscription) {
        // Remote fields come from the incoming subscription, while user-set fields (custom name,
        // enabled flag, interval override, order, home visibility, expansion) are kept
        // from the stored row; the write is skipped if the stored name no longer matches.
        updateById(subscription.id, subscription.name) { local ->
            subscription.copy(
                customName = local.customName,
                isEnabled = local.isEnabled,
                updateIntervalOverride = local.updateIntervalOverride,
                orderIndex = local.orderIndex,
                showOnHome = local.showOnHome,
                keepExpanded = local.keepExpanded
            )
        }
    }
    /**
     * Atomically load the current row, apply [transform], and persist the result.
     * If the current name no longer equals the provided [expectedName], the write is skipped.
     */
    suspend fun updateById(
        id: String,
        expectedName: String? = null,
        transform: (Subscription) -> Subscription
    ): Subscription? = withContext(Dispatchers.IO) {
        db.transactionWithResult {
            // A missing row yields null and writes nothing, so the caller cannot tell "not found"
            // from "name changed" by the return value alone.
            val current = queries.getSubscriptionById(id).executeAsOneOrNull()?.toSubscription() ?: return@transactionWithResult null
            if (expectedName != null && current.name != expectedName) return@transactionWithResult null

            // The row is rewritten only when the transformed value differs by equality, so a
            // transform that returns an equal copy triggers no write, though the updated value is
            // still returned.
            transform(current).also { updated ->
                if (updated != current) {
                    queries.insertOrReplace(updated.toRecord())
                }
            }
        }
    }

    /** Arguments are passed in the order the updateName query binds them. */
    suspend fun updateIfMatch(id: String, oldName: String, newName: String) {
        withContext(Dispatchers.IO) {
            // newName and id each appear twice because the query binds them at two separate
            // places.
            queries.updateName(newName, id, oldName, newName, id)
        }
    }

    /** Moves the subscription to [newUrl] while its URL is still [oldUrl] and no other row has [newUrl]. */
    suspend fun updateUrl(id: String, oldUrl: String, newUrl: String) {
        withContext(Dispatchers.IO) {
            queries.updateUrl(newUrl, id, oldUrl, newUrl, id)
        }
    }

    suspend fun deleteById(id: String) {
        withContext(Dispatchers.IO) {
            queries.deleteById(id)
        }
    }

    suspend fun exists(url: String): Boolean = withContext(Dispatchers.IO) {
        queries.existsByUrl(url).executeAsOne()
    }

    suspend fun count(): Int = withContext(Dispatchers.IO) {
        queries.getSubscriptionCount().executeAsOne().toInt()
    }

    /**
     * Despite the name, this changes only the order index of the row.
     */
    suspend fun setStatus(id: String, orderIndex: Int){
        withContext(Dispatchers.IO) {
            queries.updateOrderIndex(orderIndex.toLong(), id)
        }
    }
}
