/*
 * Saves an imported profile through the repository and reports the outcome in statusMessage,
 * clearing importing only on success.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.runtime.MutableState
import llc.itdev.incy.data.config.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile

suspend fun saveImportedProfile(
    repository: RoutingProfileRepository,
    profile: RoutingProfile,
    statusMessage: MutableState<String>,
    importing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.saveProfile(profile)
        statusMessage.value = "Profile '${profile.name}' imported and saved successfully"
        importing.value = false
    } catch (e: Exception) {
        statusMessage.value = "Failed to save profile: ${e.message}"
        importing.value = true
    }
    // Reached after either branch, but unlike a finally block it is skipped by Throwables that are
    // not Exceptions.
    busy.value = false
}
