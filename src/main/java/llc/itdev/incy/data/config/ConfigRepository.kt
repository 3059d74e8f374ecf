package llc.itdev.incy.data.config

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Репозиторий для управления конфигурациями VLESS
 */
class ConfigRepository {
    
    /**
     * Получает все конфигурации
     */
    fun getAllConfigs(): Flow<List<VLESSConfig>> = flow {
        // Emits a single empty list and completes, so first() in the lookups receives that empty
        // list and they return null.
        emit(emptyList<VLESSConfig>())
    }
    
    /**
     * Получает конфигурации по ID подписки
     */
    fun getConfigsBySubscription(subscriptionId: String): Flow<List<VLESSConfig>> = flow {
        emit(emptyList<VLESSConfig>())
    }
    
    /**
     * Получает конфигурацию по ID
     */
    suspend fun getConfigById(id: String): VLESSConfig? {
        val allConfigs = getAllConfigs()
        // first() takes only the first list the flow emits and then cancels it, so later emissions
        // are never seen; find returns the first config with a matching id, or null if none
        // matches.
        return allConfigs.first().find { it.id == id }
    }
    
    /**
     * Получает конфигурацию по ключу
     */
    suspend fun getConfigByKey(key: String): VLESSConfig? {
        val allConfigs = getAllConfigs()
        // Same single-snapshot lookup as getConfigById, matching on key instead of id; if several
        // configs share a key, the first in list order wins.
        return allConfigs.first().find { it.key == key }
    }
    
    /**
     * Вставляет конфигурацию
     */
    suspend fun insertConfig(config: VLESSConfig) {
    }
    
    /**
     * Вставляет список конфигураций
     */
    suspend fun insertConfigs(configs: Collection<VLESSConfig>) {
    }
    
    /**
     * Обновляет конфигурацию
     */
    suspend fun updateConfig(config: VLESSConfig) {
    }
    
    /**
     * Удаляет конфигурацию
     */
    suspend fun deleteConfig(config: VLESSConfig) {
    }
    
    /**
     * Удаляет все конфигурации подписки
     */
    suspend fun deleteConfigsBySubscription(subscriptionId: String) {
    }
    
    /**
     * Удаляет все конфигурации
     */
    suspend fun deleteAllConfigs() {
    }
    
    /**
     * Удаляет неработающие конфигурации подписки
     */
    suspend fun removeFailedConfigs(keepConfigIds: List<String>, subscriptionId: String) {
    }
    
    /**
     * Проверяет, может ли новый пинг быть нулевым
     */
    suspend fun newPingCanBeZero(configId: String): Boolean {
        // Returns false for every configId.
        return false
    }
    
    /**
     * Обновляет результат ping для конфигурации
     */
    suspend fun updatePing(configId: String, ping: Float) {
    }
    
    /**
     * Получает все пинги
     */
    suspend fun getTotalAllPing(): Float {
        return 0f
    }
    
    /**
     * Получает все скорости
     */
    suspend fun getTotalAllSpeed(): Float {
        return 0f
    }
    
    /**
     * Синхронизирует подписку - добавляет, обновляет или удаляет конфигурации
     */
    suspend fun syncSubscription(
        subscriptionId: String,
        newConfigs: List<VLESSConfig>
    ) {
        // An empty list skips the insert call entirely, and nothing is removed here, so configs
        // already stored for the subscription stay as they are.
        if (newConfigs.isNotEmpty()) {
            insertConfigs(newConfigs)
        }
    }
    
    /**
     * Возвращает выбранную конфигурацию по потоку её ID (null, если ID не задан или не найден)
     */
    fun getSelectedConfig(selectedConfigId: Flow<String?>): Flow<VLESSConfig?> =
        combine(selectedConfigId, getAllConfigs()) { id, configs ->
            if (id != null) configs.find { it.id == id } else null
        }
}
