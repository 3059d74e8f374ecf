package llc.itdev.incy.data.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each flow re-emits whenever the stored preferences change. A key that was never written maps to
 * null, so callers must pick their own default.
 */
class PreferencesManager(private val dataStore: DataStore<Preferences>) : AppPreferencesSource {

    private val isOverviewExpanded = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.IS_OVERVIEW_EXPANDED]
        }

    override val isRegistrationComplete = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.REG_COMPLETE]
        }

    override val showOnboarding = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.SHOW_ONBOARDING]
        }

    override val reauthInterval = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.REAUTH_INTERVAL]
        }

    override val lastOnBoardingVersionViewed = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.LAST_ONBOARD_VIEW]
        }

    /**
     * A null value means no reauthentication time has been stored yet, including after
     * clearStorage.
     */
    override val lastReauthenticated: Flow<Long?> = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.LAST_REAUTH]
        }

    override val lastLogoutAll = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.LAST_LOGOUT_ALL]
        }

    override val isLoggedIn = dataStore.data
        .catchErrors()
        .map { prefs: Preferences ->
            prefs[PreferencesKeys.USER_LOGGED_IN]
        }

    /**
     * The stored value is the version code passed in, not a flag, even though the key reads like a
     * switch.
     */
    override suspend fun setShowOnboarding(versionCode: Int) {
        // The edit call is an atomic read-modify-write and suspends until the change is persisted,
        // so a read after it returns sees the new value.
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.SHOW_ONBOARDING] = versionCode
        }
    }

    override suspend fun setRegistrationComplete(isRegistered: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.REG_COMPLETE] = isRegistered
        }
    }

    override suspend fun setOverviewCardState(isExpanded: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.IS_OVERVIEW_EXPANDED] = isExpanded
        }
    }

    override suspend fun setLoginState(isLoggedIn: Boolean) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.USER_LOGGED_IN] = isLoggedIn
        }
    }

    override suspend fun setReauthInterval(interval: Int) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.REAUTH_INTERVAL] = interval
        }
    }

    override suspend fun setLastReauthenticated(visited: Long) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_REAUTH] = visited
        }
    }

    override suspend fun setLastLogoutAll(timestamp: Long) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_LOGOUT_ALL] = timestamp
        }
    }

    override suspend fun setLastOnboardingViewed(version: Int) {
        dataStore.edit { prefs: MutablePreferences ->
            prefs[PreferencesKeys.LAST_ONBOARD_VIEW] = version
        }
    }

    /**
     * This removes every key in this store, so login state, registration and all timestamps read
     * as null afterwards, not only session data.
     */
    override suspend fun clearStorage() {
        dataStore.edit { prefs: MutablePreferences ->
            prefs.clear()
        }
    }

    /**
     * This returns the same flow instance built at construction on every call, rather than
     * creating a new one.
     */
    override fun isOverviewExpanded(): Flow<Boolean> {
        return isOverviewExpanded
    }

}
