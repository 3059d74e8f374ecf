/*
 * Keeps the selected provider name in a state flow, seeded from preferences and then updated from
 * their provider flow. It derives a status color, an optional provider theme and the themed
 * subscriptions from that name. All derived flows start eagerly in one main-dispatcher scope. A
 * "provider:<id>" selection is reset to AUTO when a subscription list arrives in which that
 * subscription lacks active premium with an enabled theme.
 */
package llc.itdev.incy.latency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ProviderTheme
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.theme.ThemeMode

class ThemeViewModel(
    private val preferences: PreferencesManager,
    private val subscriptionRepository: SubscriptionRepository
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others sharing
     * this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Seeded at construction, so selectedProvider has a value before the providerFlow collector
     * started in init delivers its first name.
     */
    private val _selectedProvider = MutableStateFlow(preferences.getProvider())
    val selectedProvider: StateFlow<String> = _selectedProvider.asStateFlow()

    /**
     * GREEN is the value until the first name is mapped, matching the fallback for unknown names.
     */
    val statusColor: StateFlow<ThemeMode> = ProviderColorFlow(_selectedProvider)
        .stateIn(scope, SharingStarted.Eagerly, ThemeMode.GREEN)

    /**
     * Null unless the name is "provider:<id>" and that subscription's premium is active and its
     * theme enabled, so a disabled theme never reaches the UI.
     */
    val providerTheme: StateFlow<ProviderTheme?> = combine(
        _selectedProvider,
        subscriptionRepository.subscriptionsFlow()
    ) { provider, subs ->
        if (provider.startsWith("provider:")) {
            subs.firstOrNull { it.id == provider.removePrefix("provider:") }
                ?.premiumConfig?.takeIf { it.isPremiumActive }?.theme?.takeIf { it.enabled }
        } else null
    }.stateIn(scope, SharingStarted.Eagerly, null)

    val subscriptions: StateFlow<List<Subscription>> = ThemedSubscriptionsFlow(
        subscriptionRepository.subscriptionsFlow()
    ).stateIn(scope, SharingStarted.Eagerly, emptyList())

    init {
        scope.launch {
            preferences.providerFlow().collect { name ->
                _selectedProvider.value = name
            }
        }
        scope.launch {
            subscriptionRepository.subscriptionsFlow().collect { subs ->
                val current = _selectedProvider.value
                // This check runs only when a subscription list arrives, not when the selection
                // alone changes.
                if (current.startsWith("provider:")) {
                    // Falls back to AUTO once the selected provider no longer offers an enabled theme.
                    val theme = subs.firstOrNull { it.id == current.removePrefix("provider:") }
                        ?.premiumConfig?.takeIf { it.isPremiumActive }?.theme?.takeIf { it.enabled }
                    // setProvider launches its own coroutine, so the reset lands after this
                    // collector moves on.
                    if (theme == null) setProvider("AUTO")
                }
            }
        }
    }

    fun setProvider(name: String) {
        scope.launch {
            preferences.saveProvider(name)
            // The state changes only after saveProvider returns, so a failed save leaves the
            // selection unchanged.
            _selectedProvider.value = name
        }
    }

    fun selectProvider(providerId: String) {
        setProvider("provider:$providerId")
    }
}
