/*
 * Describes the account and onboarding settings store: values are read as Flows and written
 * through suspend setters.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow

/**
 * Most reads are nullable Flows, so an implementation can report a value as absent. Only
 * isOverviewExpanded, declared as a function, promises a non-null Flow. setOverviewCardState has
 * no property counterpart.
 */
interface AppPreferencesSource {
    val isRegistrationComplete: Flow<Boolean?>
    val showOnboarding: Flow<Int?>
    val reauthInterval: Flow<Int?>
    val lastOnBoardingVersionViewed: Flow<Int?>
    val lastReauthenticated: Flow<Long?>
    val lastLogoutAll: Flow<Long?>
    val isLoggedIn: Flow<Boolean?>

    suspend fun setShowOnboarding(versionCode: Int)
    suspend fun setRegistrationComplete(isRegistered: Boolean)
    suspend fun setOverviewCardState(isExpanded: Boolean)
    suspend fun setLoginState(isLoggedIn: Boolean)
    suspend fun setReauthInterval(interval: Int)
    suspend fun setLastReauthenticated(visited: Long)
    suspend fun setLastLogoutAll(timestamp: Long)
    suspend fun setLastOnboardingViewed(version: Int)
    suspend fun clearStorage()
    fun isOverviewExpanded(): Flow<Boolean>
}
