package llc.itdev.incy.data.local

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

/** Keys of the account members of [PreferencesManager]. */
object PreferencesKeys {
    /**
     * These names are the JSON keys in preferences.json, which other programs read, so renaming
     * one orphans the stored value.
     */
    val IS_OVERVIEW_EXPANDED = booleanPreferencesKey("isOverviewExpanded")
    val REG_COMPLETE = booleanPreferencesKey("registrationComplete")
    val SHOW_ONBOARDING = intPreferencesKey("showOnboarding")
    val REAUTH_INTERVAL = intPreferencesKey("reauthInterval")
    val LAST_ONBOARD_VIEW = intPreferencesKey("lastOnboardingViewed")
    /**
     * Every longPreferencesKey must also be in [longKeyNames], or a value that fits in an Int
     * reads back under an Int key and this key sees nothing.
     */
    val LAST_REAUTH = longPreferencesKey("lastReauthenticated")
    val LAST_LOGOUT_ALL = longPreferencesKey("lastLogoutAll")
    val USER_LOGGED_IN = booleanPreferencesKey("userLoggedIn")

    /** Names whose numbers are read back as Long from the JSON file. */
    val longKeyNames = setOf(LAST_REAUTH.name, LAST_LOGOUT_ALL.name)
}
