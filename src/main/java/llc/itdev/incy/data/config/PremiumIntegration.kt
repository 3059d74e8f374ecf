/*
 * Applies premium configs served by each subscription's provider to stored subscriptions, and
 * registers the device with each provider. registerSubscription and refreshSubscriptionConfig both
 * extract the host from the subscription URL and fetch that provider's config, keyed by a hashed
 * hardware id. Both merge the config into the latest stored record through
 * applyConfigToSubscription. registerSubscription also stores a deferred per subscription id, so
 * awaitPendingRegistration can wait until the config step is done. Work is launched on the
 * injected scope, mostly on the IO dispatcher, so the non-suspend public methods return before it
 * finishes.
 */
package llc.itdev.incy.data.config

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.service.PremiumManager
import llc.itdev.incy.service.UplinkException
import llc.itdev.incy.data.subscription.SubscriptionRepository as ProviderConfigRepository

class PremiumIntegration(
    private val premiumManager: PremiumManager,
    private val subscriptionRepository: SubscriptionRepository,
    private val providerConfigRepository: ProviderConfigRepository,
    private val preferences: PreferencesManager,
    private val scope: CoroutineScope,
) {
    companion object {
        /**
         * Runs as updateSubscription's mapper, so it merges into the stored record. The config
         * wins for hideCheck when it sets one, and always replaces fallbackHosts. The
         * subscription's own announce and web page URLs win; the config's values are used only
         * when those are null and the config values are not blank.
         */
        private fun applyConfigToSubscription(
            subscription: Subscription,
            config: SubscriptionConfig,
            forceApply: Boolean,
            preferences: PreferencesManager,
        ): Subscription {
            // Config decides visibility only when it sets showOnHome and premium is active;
            // otherwise the subscription keeps its current showOnHome.
            val finalShowOnHome = if (config.settings.showOnHome != null && config.isPremiumActive) {
                // showOnHome true maps to null, false maps to false.
                val first = if (config.settings.showOnHome == true) null else false
                val second = subscription.showOnHome
                // With premium active and config showOnHome true, no user override gives null.
                // With an override and forceApply false, the subscription's current value is kept.
                if (forceApply || !preferences.hasUserOverride(subscription.id)) first else second
            } else {
                subscription.showOnHome
            }

            // Entries are trimmed and blank ones are dropped, so ["  a.example ", " "] becomes
            // ["a.example"]. An empty config list clears any existing hosts.
            val shown = config.settings.fallbackHosts
                .map { app -> app.trim() }
                .filter { app -> app.isNotEmpty() }

            val isHideCheck = config.settings.hideCheck ?: subscription.hideCheck
            val finalAnnounceUrl = subscription.announceURL ?: config.settings.announceUrl?.takeIf { text -> text.isNotBlank() }
            val finalWebPageUrl = subscription.webPageURL ?: config.settings.webPageUrl?.takeIf { text -> text.isNotBlank() }

            return subscription.copy(
                webPageURL = finalWebPageUrl,
                announceURL = finalAnnounceUrl,
                showOnHome = finalShowOnHome,
                hideCheck = isHideCheck,
                fallbackHosts = shown,
                premiumConfig = config
            )
        }
    }

    /**
     * Passes the throttled registration as a function reference, so refreshSubscriptions registers
     * through the same throttle as registerSubscription.
     */
    private val syncer = ProviderRefresher(subscriptionRepository, preferences, premiumManager::registerDeviceThrottled)
    /**
     * Holds one deferred per subscription id; a newer registration replaces the entry, and the
     * older deferred still completes in its own finally.
     */
    private val pendingRegistrations = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    // Hex-encoded SHA-256 of the hardware id
    private val hashedUserId by lazy {
        // Computed once on first use. Formatter prints a negative byte as unsigned, so -1 becomes
        // "ff", giving 64 lowercase hex characters.
        MessageDigest.getInstance("SHA-256")
            .digest(premiumManager.getHardwareId().toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun registerSubscription(subscription: Subscription, forceApply: Boolean = false) {
        val completion = CompletableDeferred<Unit>()
        pendingRegistrations[subscription.id] = completion
        scope.launch(Dispatchers.IO) {
            try {
                // Returning here still runs finally, so waiters are released when no host can be
                // extracted.
                val host = ProviderConfigRepository.extractHost(subscription.url) ?: return@launch
                // A failed fetch skips the update, but device registration still follows.
                providerConfigRepository.fetchConfig(host, hashedUserId).onSuccess { config ->
                    val updated =
                        subscriptionRepository.updateSubscription(
                            id = subscription.id,
                            url = subscription.url,
                            mapper = { existing -> applyConfigToSubscription(existing, config, forceApply, preferences) },
                        )

                    // Theme and premium settings are applied only when the update returned a
                    // subscription.
                    if (updated != null) {
                        if (forceApply) launchThemeIfEnabled(updated, config)
                        if (config.isPremiumActive) preferences.applyPremiumSettings(config.settings, forceApply)
                    }
                }
                // Release waiters before the device registration round trip
                completion.complete(Unit)
                // UplinkException failures are not logged; other failures print only their
                // message.
                premiumManager.registerDeviceThrottled(host).onFailure { error ->
                    if (error !is UplinkException) {
                        System.err.println("[PremiumIntegration] register-device failed: ${error.message}")
                    }
                }
            } finally {
                completion.complete(Unit)
                // The two-argument remove deletes the entry only while it still maps to this
                // call's deferred, so a newer registration's entry survives.
                pendingRegistrations.remove(subscription.id, completion)
            }
        }
    }

    /**
     * Reached only with forceApply. It saves the theme choice only when premium is active and the
     * config's theme is present and enabled.
     */
    private fun launchThemeIfEnabled(subscription: Subscription, config: SubscriptionConfig) {
        if (!config.isPremiumActive) return
        val themeConfig = config.theme ?: return
        if (!themeConfig.enabled) return

        // The theme itself is read from the subscription's premium config (ThemeViewModel); only
        // the choice "provider:<id>" is saved.
        scope.launch {
            preferences.saveProviderTheme(subscription.id)
        }
    }

    fun syncOnAppOpen() {
        scope.launch(Dispatchers.IO) {
            // Registration and sync run in order within the same coroutine.
            premiumManager.registerDeviceFor("app_open")
            premiumManager.syncSubscription()
        }
    }

    /**
     * Uses a single snapshot of the subscription list; later changes are not picked up by this
     * call. Each subscription's provider config is fetched again, then the device is registered
     * per provider.
     */
    suspend fun syncSubscriptions() {
        val subscriptions = subscriptionRepository.observeSubscriptions().first()
        // refreshSubscriptionConfig only launches its work, so syncer.refreshSubscriptions starts
        // without waiting for the config fetches.
        subscriptions.forEach { refreshSubscriptionConfig(it) }
        syncer.refreshSubscriptions(subscriptions)
    }

    suspend fun awaitPendingRegistration(subscriptionId: String) {
        // Returns at once when nothing is pending. Otherwise it resumes once the config step ends,
        // which can be before device registration completes.
        pendingRegistrations[subscriptionId]?.await()
    }

    suspend fun lookupDomain(domain: String): String =
        try {
            providerConfigRepository.fetchOnIo(domain, hashedUserId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            System.err.println("[PremiumIntegration] Domain lookup unavailable: ${e.javaClass.simpleName}")
            domain
        }

    /**
     * Unlike registerSubscription, this never forces the config over user overrides and saves no
     * theme or premium settings. It quietly stops when no host or config is obtained.
     */
    fun refreshSubscriptionConfig(subscription: Subscription) {
        scope.launch(Dispatchers.IO) {
            val host = ProviderConfigRepository.extractHost(subscription.url) ?: return@launch
            val config = providerConfigRepository.fetchConfig(host, hashedUserId).getOrNull() ?: return@launch

            subscriptionRepository.updateSubscription(
                id = subscription.id,
                url = subscription.url,
                mapper = { latest -> applyConfigToSubscription(latest, config, false, preferences) },
            )
        }
    }
}
