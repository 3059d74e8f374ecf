/*
 * Keeps the stored server configs and the user's selected server in step, exposing both as flows
 * and wrapping writes to the store. The selected config is derived by combining the saved
 * selection id with every stored config. Most deletion paths read the selection and clear it when
 * a removed id was selected. Subscription sync matches incoming configs against the stored group,
 * carries over the ids and measurements of matches, deletes stored configs left unmatched, then
 * inserts the prepared list.
 */
package llc.itdev.incy.data.config

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.VlessConfigStore
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.mergeByKeys

class ConfigRepository(
    private val dao: VlessConfigStore,
    private val preferencesManager: PreferencesManager
) {

    val allConfigs: Flow<List<VLESSConfig>> = dao.observeAll()

    /**
     * Re-emits whenever either the selection id or the stored list changes, and gives null when no
     * id is set or no stored config has it. For example, id "a" with no config "a" stored yields
     * null.
     */
    val selectedConfig: Flow<VLESSConfig?> = combine(
        preferencesManager.selectedConfigId,
        dao.observeAll()
    ) { selectedId: String?, configs: List<VLESSConfig> ->
        selectedId?.let { id: String ->
            configs.firstOrNull { config: VLESSConfig ->
                config.id == id
            }
        }
    }

    /** Same as [allConfigs]. */
    @JvmName("allConfigsFlow")
    fun getAllConfigs(): Flow<List<VLESSConfig>> = allConfigs

    /** Same as [selectedConfig]. */
    @JvmName("selectedConfigFlow")
    fun getSelectedConfig(): Flow<VLESSConfig?> = selectedConfig

    /**
     * The argument is handed to observeByName, so groups are looked up by that value.
     */
    fun getConfigsBySubscription(subscriptionId: String): Flow<List<VLESSConfig>> {
        return dao.observeByName(subscriptionId)
    }

    suspend fun findConfig(id: String): VLESSConfig? {
        return dao.findConfig(id)
    }

    /** Whether a server with the same address, port, protocol and credentials is stored. */
    suspend fun exists(config: VLESSConfig): Boolean = dao.hasConfig(config)

    /**
     * Stores [config] unless a server with the same address, port, protocol and credentials is
     * already there. Returns whether it existed (then nothing is written).
     */
    suspend fun saveConfig(config: VLESSConfig): Boolean {
        if (dao.hasConfig(config)) return true
        dao.insertConfig(config)
        return false
    }

    suspend fun syncSubscription(
        subscriptionName: String,
        configs: List<VLESSConfig>,
    ): Boolean {
        // first() takes one snapshot of the group's current configs instead of staying subscribed.
        val localList = dao.observeByName(subscriptionName).first()
        // The result is read per index of configs, with null meaning no stored match. Matching is
        // given the stable key, the display name and the endpoint key.
        val merged = localList.mergeByKeys(
            defaults = configs,
            id = ::getStableKey,
            first = ::getDisplayName,
            second = ::getEndpointKey,
        )
        // Matched configs keep the stored id, creation time and any measurements the new one lacks
        val preparedConfigs = configs.mapIndexed { index, config ->
            val prevConfig = merged[index]
            if (prevConfig != null) {
                config.copy(
                    id = prevConfig.id,
                    latency = config.latency ?: prevConfig.latency,
                    lastDownloadSpeedBps = config.lastDownloadSpeedBps ?: prevConfig.lastDownloadSpeedBps,
                    createdAt = prevConfig.createdAt,
                )
            } else {
                config
            }
        }
        // Compares counts per display name, so order alone never counts as a difference. Stored
        // [A, A, B] against incoming [A, B, B] gives {A=2, B=1} versus {A=1, B=2}, which returns
        // true.
        val hasListNamesDiff = localList.groupingBy(::getDisplayName).eachCount() !=
            configs.groupingBy(::getDisplayName).eachCount()

        // Matched configs carry their stored id, so only stored configs with no counterpart are
        // deleted before insertAll writes the prepared list.
        val currentIds = preparedConfigs.map { it.id }.toHashSet()
        dao.deleteConfigs(localList.filterNot { currentIds.contains(it.id) }.map { it.id })
        dao.insertAll(preparedConfigs)
        return hasListNamesDiff
    }

    suspend fun updateDelay(id: String, delayMs: Int?) {
        dao.updateDelay(id, delayMs)
    }

    suspend fun updateDelays(delays: List<Pair<String, Int?>>) {
        dao.updateDelays(delays)
    }

    suspend fun touchConfig(id: String) {
        dao.updateTimestamp(id, System.currentTimeMillis())
    }

    suspend fun deselectConfig(id: String) {
        // Only the selection is cleared, and the config itself stays stored.
        if (preferencesManager.selectedConfigId.first() == id) {
            preferencesManager.setSelectedConfigId(null)
        }
    }

    /** Deletes one server; the selection is cleared when it pointed at it. */
    suspend fun deleteConfig(id: String) {
        dao.deleteConfig(id)
        if (preferencesManager.selectedConfigId.first() == id) {
            preferencesManager.setSelectedConfigId(null)
        }
    }

    /** Deletes the servers of one subscription; the selection is cleared when it was among them. */
    suspend fun deleteConfigsBySubscription(subscriptionId: String) {
        // The selection and the group snapshot are read before deleteGroup, since afterwards the
        // group's ids can no longer be checked.
        val configId = preferencesManager.selectedConfigId.first()
        val configModelsInDb = dao.observeByName(subscriptionId).first()
        if (configModelsInDb.any { it.id == configId }) {
            preferencesManager.setSelectedConfigId(null)
        }
        dao.deleteGroup(subscriptionId)
    }

    suspend fun clearAll() {
        dao.clearAll()
        preferencesManager.setSelectedConfigId(null)
    }

    suspend fun deleteConfigs(ids: Collection<String>) {
        // An empty collection returns early, skipping both the preference read and the store call.
        if (ids.isEmpty()) return

        val configId = preferencesManager.selectedConfigId.first()
        dao.deleteConfigs(ids)

        if (configId != null && configId in ids) {
            preferencesManager.setSelectedConfigId(null)
        }
    }

    suspend fun removeFailedConfigs() : Int {
        val selectedId = preferencesManager.selectedConfigId.first()
        // A negative latency marks a config as failed, and null counts as 0, so untested configs
        // are kept. For example, -1 is removed and null stays.
        val failedIds = dao.observeAll().first()
            .filter { (it.latency ?: 0) < 0 }
            .map { it.id }

        dao.deleteConfigs(failedIds)
        // The count is the number of ids sent for deletion.
        val deletedCount = failedIds.size
        if (selectedId != null && selectedId in failedIds) {
            preferencesManager.setSelectedConfigId(null)
        }
        return deletedCount
    }

    suspend fun selectConfig(id: String?) {
        preferencesManager.setSelectedConfigId(id)
    }

    suspend fun addConfig(config: VLESSConfig) = saveConfig(config)
    suspend fun updateConfig(config: VLESSConfig) = dao.upsertConfig(config)
    /**
     * Unlike deleteConfig, this leaves the selection untouched even when it points at this config.
     */
    suspend fun removeConfig(config: VLESSConfig) {
        dao.deleteConfig(config.id)
    }
    /**
     * The new subscription value is written as the config's remark.
     */
    suspend fun renameConfig(configId: String, newSubscription: String) = dao.updateRemark(configId, newSubscription)

    private fun getStableKey(config: VLESSConfig): String = config.stableKey

    /**
     * A custom name takes precedence over the config's own name.
     */
    private fun getDisplayName(config: VLESSConfig): String = config.customName ?: config.name

    /**
     * Five fields joined with '|', such as "u1|host|443|tcp|tls", so configs differing in any one
     * of them get different keys.
     */
    private fun getEndpointKey(config: VLESSConfig): String =
        "${config.uuid}|${config.address}|${config.port}|${config.network}|${config.security}"
}
