/*
 * Stores VLESSConfig records through the generated server queries, converting rows and domain
 * objects with VlessConfigMapper in both directions. Reads are Flows that re-run their query
 * whenever SQLDelight reports a table change, with mapping done on Dispatchers.IO. Writes are
 * suspend functions that switch to Dispatchers.IO before running their statement. Only insertAll
 * and updateDelays group their statements in a transaction; the other writes run each statement on
 * its own.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.ServersQueries
import llc.itdev.incy.domain.model.VLESSConfig

class VlessConfigStore(
    private val database: IncyDatabase
) {

    private val serversQueries: ServersQueries
        get() = database.serversQueries

    /**
     * Hands the same ServersQueries to other code in the module, which then skips both the IO
     * switch and the mapping done here.
     */
    internal val queries: ServersQueries
        get() = serversQueries

    fun observeAll(): Flow<List<VLESSConfig>> =
        serversQueries.getAllServers()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map(VlessConfigMapper::toDomain) }

    fun observeByName(subscriptionName: String): Flow<List<VLESSConfig>> =
        serversQueries.getServersBySubscription(subscriptionName)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map(VlessConfigMapper::toDomain) }

    fun observeActive(): Flow<List<VLESSConfig>> =
        serversQueries.getManualServers()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { list -> list.map(VlessConfigMapper::toDomain) }

    /**
     * Yields null when no row matches key; executeAsOneOrNull throws if more than one row comes
     * back.
     */
    suspend fun findConfig(key: String): VLESSConfig? = withContext(Dispatchers.IO) {
        serversQueries.getServerById(key).executeAsOneOrNull()
            ?.let(VlessConfigMapper::toDomain)
    }

    suspend fun insertConfig(config: VLESSConfig): Unit = withContext(Dispatchers.IO) {
        serversQueries.insertServer(VlessConfigMapper.toEntity(config))
    }

    suspend fun insertAll(configs: List<VLESSConfig>): Unit = withContext(Dispatchers.IO) {
        // A single transaction means a failure partway through rolls back the earlier inserts, and
        // observers are notified once at the end rather than once per row.
        database.transaction {
            configs.forEach { config ->
                serversQueries.insertServer(VlessConfigMapper.toEntity(config))
            }
        }
    }

    suspend fun updateDelays(entries: List<Pair<String, Int?>>): Unit = withContext(Dispatchers.IO) {
        serversQueries.transaction {
            entries.forEach { (key, delay) ->
                serversQueries.updateLatency(delay?.toLong(), key)
            }
        }
    }

    suspend fun updateDelay(key: String, delay: Int?): Unit = withContext(Dispatchers.IO) {
        serversQueries.updateLatency(delay?.toLong(), key)
    }

    suspend fun updateTimestamp(key: String, timestamp: Long): Unit = withContext(Dispatchers.IO) {
        serversQueries.updateLastConnected(timestamp, key)
    }

    suspend fun updateRemark(key: String, remark: String): Unit = withContext(Dispatchers.IO) {
        serversQueries.updateName(remark, key)
    }

    suspend fun deleteConfig(key: String): Unit = withContext(Dispatchers.IO) {
        serversQueries.deleteServer(key)
    }

    suspend fun deleteConfigs(keys: Collection<String>): Unit = withContext(Dispatchers.IO) {
        // Each key runs as its own delete with no transaction, so a failure partway leaves the
        // earlier keys deleted; an empty collection does nothing.
        keys.forEach { serversQueries.deleteServer(it) }
    }

    suspend fun deleteGroup(subscriptionName: String): Unit = withContext(Dispatchers.IO) {
        serversQueries.deleteServersBySubscription(subscriptionName)
    }

    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) {
        serversQueries.deleteAllServers()
    }

    /**
     * Deletes the dead manual servers, if there are any, and returns how many were counted.
     */
    suspend fun pruneOrphans(): Int = withContext(Dispatchers.IO) {
        // The value returned is this count, taken before the delete runs; when it is 0 the delete
        // is skipped.
        val orphanCount = serversQueries.countDeadManualServers().executeAsOne().toInt()
        if (orphanCount > 0) {
            serversQueries.deleteDeadManualServers()
        }
        orphanCount
    }

    suspend fun hasConfig(config: VLESSConfig): Boolean = withContext(Dispatchers.IO) {
        // Port is widened to Long and protocol is passed by its enum name.
        serversQueries.existsByCredentials(
            config.address,
            config.port.toLong(),
            config.protocol.name,
            config.uuid,
            config.password,
            config.method
        ).executeAsOne()
    }

    suspend fun upsertConfig(config: VLESSConfig): Unit = withContext(Dispatchers.IO) {
        // Runs the same insertServer as insertConfig, so whether an existing row is replaced
        // depends on that statement.
        serversQueries.insertServer(VlessConfigMapper.toEntity(config))
    }
}
