package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import llc.itdev.incy.data.config.ConfigRepository
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

class BackupService(
    private val profileRepository: SubscriptionRepository,
    private val configSource: ConfigRepository,
    private val configStore: RoutingProfileRepository,
    private val localDataSource: SubscriptionLocalSource,
    private val preferences: PreferencesManager,
) {
    /**
     * ignoreUnknownKeys lets extras written with additional fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _messages = MutableSharedFlow<String>(replay = 1)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private class AccessMarker : Exception()

    suspend fun importPayload(payload: BackupPayload, settings: BackupSettings) {
        if (settings == BackupSettings.REPLACE) {
            // REPLACE wipes local data first; each delete is wrapped in runCatching so one failure
            // does not stop the rest of the wipe.
            profileRepository.observeAll().first().forEach { runCatching { profileRepository.delete(it.id) } }
            // Only configs without a subscriptionId are deleted; configs tied to a subscription
            // are left to the subscription deletes above.
            configSource.getAllConfigs().first().filter { it.subscriptionId == null }
                .forEach { runCatching { configSource.deleteConfig(it.id) } }
            preferences.setFavorites(emptySet())
            // Built-in routing profiles are never deleted, and the save below skips built-ins from
            // the payload too.
            configStore.getProfiles().first().filter { !it.isBuiltIn() }
                .forEach { runCatching { configStore.deleteProfile(it.id) } }
        }
        // Subscriptions whose id already exists are updated in place; the others are inserted.
        val existingSubIds = profileRepository.observeAll().first().map { it.id }.toSet()
        payload.subscriptions.forEach {
            if (it.id in existingSubIds) {
                profileRepository.update(it)
            } else {
                localDataSource.insert(it)
            }
        }
        // Manual configs: update existing ids, save new ones.
        val existingConfigIds = configSource.getAllConfigs().first().map { it.id }.toSet()
        payload.manualConfigs.forEach {
            if (it.id in existingConfigIds) configSource.updateConfig(it) else configSource.saveConfig(it)
        }
        payload.routingProfiles.filter { !it.isBuiltIn() }.forEach { configStore.saveProfile(it) }
        // Restore the active-profile selection only if that profile exists locally.
        payload.selectedProfileId?.let { id ->
            if (configStore.getProfiles().first().any { it.id == id }) configStore.setActiveName(id)
        }

        // MERGE unions local and imported favorites; any other setting uses only the payload's
        // set, which REPLACE has already cleared.
        val favorites = if (settings == BackupSettings.MERGE) {
            preferences.observeFavorites().first() + payload.favorites.toSet()
        } else payload.favorites.toSet()
        preferences.setFavorites(favorites)

        // This runs before the extras check, so settings are applied even when platformExtras is
        // null.
        applySettings(payload.settings)

        // Restore platform preferences when the payload carries them.
        val extras = payload.platformExtras ?: return
        (extras["ui_scale"] as? JsonPrimitive)?.intOrNull?.let { preferences.setUiScale(it) }
        (extras["minimize_to_tray"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setMinimizeToTray(it) }
        (extras["start_minimized"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setStartMinimized(it) }
        (extras["autostart"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setAutostart(it) }
        (extras["disable_font_smoothing"] as? JsonPrimitive)?.booleanOrNull?.let { preferences.setDisableFontSmoothing(it) }
        extras["per_app_proxy_apps"]?.let { appsJson ->
            val apps = runCatching { json.decodeFromString<List<String>>(appsJson.toString()) }.getOrNull() ?: return
            val modes = extras["per_app_proxy_match_modes"]?.let {
                runCatching { json.decodeFromString<Map<String, String>>(it.toString()) }.getOrDefault(emptyMap())
            } ?: emptyMap()
            preferences.setPerAppProxy(apps, modes)
        }
    }

}
