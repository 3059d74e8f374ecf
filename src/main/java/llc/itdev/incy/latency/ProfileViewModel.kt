/*
 * Exposes routing profiles, the active profile name and geo-file status as state flows, and turns
 * UI actions into repository calls. Repository flows are shared lazily through one main-dispatcher
 * scope. Edit state lives in two local flows: the profile being edited and whether editing is on.
 * Geo-file status and timestamp are read once at construction and refreshed only by saveProfile.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.service.GeoCacheCleaner
import llc.itdev.incy.service.RoutingAutoUpdater

class ProfileViewModel(
    private val repository: RoutingProfileRepository,
    private val preferences: PreferencesManager,
    private val serviceManager: GeoCacheCleaner,
    private val coordinator: RoutingAutoUpdater
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Lazily starts sharing on the first collector and shows the built-in list until the
     * repository emits.
     */
    val profiles: StateFlow<List<RoutingProfile>> = repository.profiles.stateIn(scope, SharingStarted.Lazily, RoutingProfile.builtInProfiles())

    private val _statusFlag = MutableStateFlow(repository.hasGeoFiles())
    val statusFlag: StateFlow<Boolean> = _statusFlag.asStateFlow()

    /**
     * A missing geo-IP timestamp becomes 0, so collectors always get a Long.
     */
    private val _usageFlow = MutableStateFlow(repository.getGeoIpLastModified() ?: 0L)
    val usageFlow: StateFlow<Long> = _usageFlow.asStateFlow()

    private val _loading = MutableStateFlow(false)
    private val loading: StateFlow<Boolean> = _loading.asStateFlow()


    private val activeProfile: StateFlow<RoutingProfile> = repository.activeProfile.stateIn(scope, SharingStarted.Lazily, RoutingProfile.defaultProfile())
    val profileName: StateFlow<String> = repository.activeName.stateIn(scope, SharingStarted.Lazily, "default")

    private val _editingEnabled = MutableStateFlow(false)
    val editingEnabled: StateFlow<Boolean> = _editingEnabled.asStateFlow()

    private val _editingProfile = MutableStateFlow<RoutingProfile?>(null)
    val editingProfile: StateFlow<RoutingProfile?> = _editingProfile.asStateFlow()


    /**
     * Only selects the profile; unlike beginEdit, it leaves editingEnabled unchanged.
     */
    fun editProfile(profile: RoutingProfile) {

        _editingProfile.value = profile

    }

    fun switchProfile(profileName: String) {
        scope.launch {
            // The repository is updated before the stored preference, in sequence inside one
            // coroutine.
            repository.setActiveName(profileName)
            preferences.setActiveProfileName(profileName)
        }
    }

    fun deleteProfile(profile: RoutingProfile) {
        scope.launch {
            // Removes the profile, then clears the edit state.
            repository.deleteProfile(profile.id)
            _editingProfile.value = null
            _editingEnabled.value = false
        }
    }


    fun shareProfile(profileName: String, callback: (String) -> Unit) {
        scope.launch {
            // Export off the main thread, then deliver the result back on the scope's dispatcher
            val exported = withContext(Dispatchers.Default) {
                repository.exportProfile(profileName)
            }
            // The callback runs only when the export is non-null, and it runs back on the main
            // dispatcher.
            exported?.let(callback)
        }
    }

    fun beginEdit(profile: RoutingProfile) {
        _editingProfile.value = profile
        _editingEnabled.value = true
    }

    fun createProfile() {

        // A fresh custom profile with a fixed placeholder name opens straight into edit mode.
        _editingProfile.value = RoutingProfile.createCustom(name = "Новый профиль")
        _editingEnabled.value = true

    }


    fun cancelEdit() {
        _editingProfile.value = null
        _editingEnabled.value = false
    }

    suspend fun saveProfile(
        profile: RoutingProfile,
        useMirror: Boolean = false
    ): Result<Boolean> {
        // The finally block resets loading even when syncGeoFiles throws; the exception still
        // reaches the caller, and the status refresh below is skipped.
        _loading.value = true
        return try {
            val result = repository.syncGeoFiles(profile, useMirror)
            // Status and timestamp are re-read after the sync so that statusFlag and usageFlow
            // match the files on disk.
            _statusFlag.value = repository.hasGeoFiles()
            _usageFlow.value = repository.getGeoIpLastModified() ?: 0L
            result
        } finally {
            _loading.value = false
        }
    }

    /**
     * Unlike deleteProfile, this leaves the edit state untouched.
     */
    fun removeProfileByName(name: String) {
        scope.launch {
            repository.deleteProfile(name)
        }
    }

    /**
     * Suspends the caller until the coordinator returns; no loading or status flow is updated
     * here.
     */
    suspend fun submitProfile(profile: RoutingProfile) {
        coordinator.updateProfileFromUrl(profile)
    }

    fun duplicateProfile(name: String) {
        // Fire-and-forget: the caller gets no result or error back.
        scope.launch {
            repository.duplicateProfile(name)
        }
    }
}
