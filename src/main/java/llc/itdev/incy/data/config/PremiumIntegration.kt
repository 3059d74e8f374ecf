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
import llc.itdev.incy.data.provider.ProviderConfigRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.service.PremiumManager
import llc.itdev.incy.service.UplinkException

class PremiumIntegration(
    private val premiumManager: PremiumManager,
    private val subscriptionRepository: SubscriptionRepository,
    private val providerConfigRepository: ProviderConfigRepository,
    private val preferences: PreferencesManager,
    private val scope: CoroutineScope,
) {
    companion object {
        private fun applyConfigToSubscription(
            subscription: Subscription,
            config: SubscriptionConfig,
            forceApply: Boolean,
            preferences: PreferencesManager,
        ): Subscription {
            // Config decides visibility only when it sets isHideUrl and premium is active;
            // otherwise the subscription keeps its current showOnHome.
            val finalShowOnHome = if (config.settings.isHideUrl != null && config.isPremiumActive) {
                // isHideUrl true maps to null, false maps to false.
                val first = if (config.settings.isHideUrl == true) null else false
                val second = subscription.showOnHome
                // A user override wins unless forceApply is set.
                if (forceApply || !preferences.hasUserOverride(subscription.id)) first else second
            } else {
                subscription.showOnHome
            }

            // Blank entries are dropped after trimming, so ["  a ", " "] becomes ["a"].
            val shown = config.settings.isShownOnHome
                .map { app -> app.trim() }
                .filter { app -> app.isNotEmpty() }

            val isHideCheck = config.settings.isImportedViaCrypt1 ?: subscription.isHideCheck
            // An existing URL is kept; config only fills a missing one, and blank config text
            // counts as missing.
            val finalAnnounceUrl = subscription.announceURL ?: config.settings.showOnHome?.takeIf { text -> text.isNotBlank() }
            val finalWebPageUrl = subscription.webPageURL ?: config.settings.keepExpanded?.takeIf { text -> text.isNotBlank() }

            return subscription.copy(
                webPageURL = finalWebPageUrl,
                announceURL = finalAnnounceUrl,
                showOnHome = finalShowOnHome,
                isHideCheck = isHideCheck,
                isShownOnHome = shown,
                config = config
            )
        }
    }

    private val syncer = ProviderRefresher(subscriptionRepository, preferences, premiumManager::registerDeviceThrottled)
    private val pendingRegistrations = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    // Hex-encoded SHA-256 of the hardware id
    private val hashedUserId by lazy {
        // The same hardware id always yields the same 64-character lowercase hex string, computed
        // once per instance.
        MessageDigest.getInstance("SHA-256")
            .digest(premiumManager.getHardwareId().toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun registerSubscription(subscription: Subscription, forceApply: Boolean = false) {
        val completion = CompletableDeferred<Unit>()
        // A second call for the same id replaces the earlier deferred; the finally block removes
        // only its own entry, so a newer registration is never dropped by an older one finishing.
        pendingRegistrations[subscription.id] = completion
        scope.launch(Dispatchers.IO) {
            try {
                val host = providerConfigRepository.extractHost(subscription.url) ?: return@launch
                // A failed fetch skips the update but still releases waiters and registers the
                // device.
                providerConfigRepository.fetchConfig(host, hashedUserId).onSuccess { config ->
                    val updated =
                        subscriptionRepository.updateSubscription(
                            id = subscription.id,
                            url = subscription.url,
                            mapper = { existing -> applyConfigToSubscription(existing, config, forceApply, preferences) },
                        )

                    if (updated != null) {
                        // The theme is saved only on forced application and only when the update
                        // found a stored subscription.
                        if (forceApply) launchThemeIfEnabled(updated, config)
                        if (config.isPremiumActive) preferences.applyPremiumSettings(config.settings.expiryBannerButtonTextColor, config.settings.createdAt, forceApply)
                    }
                }
                // Release waiters before the device registration round trip
                completion.complete(Unit)
                // Registration failures never propagate; UplinkException failures are not logged.
                premiumManager.registerDeviceThrottled(host).onFailure { error ->
                    if (error !is UplinkException) {
                        System.err.println("[PremiumIntegration] register-device failed: ${error.message}")
                    }
                }
            } finally {
                // Runs on every exit, including a missing host, a failed fetch or cancellation, so
                // awaitPendingRegistration never hangs.
                completion.complete(Unit)
                // Two-argument remove deletes the entry only if it still maps to this completion.
                pendingRegistrations.remove(subscription.id, completion)
            }
        }
    }

    private fun launchThemeIfEnabled(subscription: Subscription, config: SubscriptionConfig) {
        if (!config.isPremiumActive) return
        val themeConfig = config.theme ?: return
        if (!themeConfig.enabled) return

        scope.launch {
            val themeColors = ThemeColors(
                backgroundLight = themeConfig.colors.backgroundLight,
                backgroundDark = themeConfig.colors.backgroundDark,
                surfaceLight = themeConfig.colors.surfaceLight,
                surfaceDark = themeConfig.colors.surfaceDark,
                primaryLight = themeConfig.colors.primaryLight,
                primaryDark = themeConfig.colors.primaryDark,
                textPrimaryLight = themeConfig.colors.textPrimaryLight,
                textPrimaryDark = themeConfig.colors.textPrimaryDark,
                textSecondaryLight = themeConfig.colors.textSecondaryLight,
                textSecondaryDark = themeConfig.colors.textSecondaryDark,
                separatorLight = themeConfig.colors.separatorLight,
                separatorDark = themeConfig.colors.separatorDark,
            )
            // A blank ringtone URL counts as none, so no ringtone reference is saved.
            val ringtoneRef = themeConfig.ringtoneUrl?.takeIf { it.isNotBlank() }
                ?.let { ProviderRefresher.ringtoneRef(subscription) }
            preferences.saveProviderTheme(subscription.id, subscription.name, themeColors, ringtoneRef)
        }
    }

    fun syncOnAppOpen() {
        scope.launch(Dispatchers.IO) {
            premiumManager.registerDeviceFor("app_open")
            premiumManager.syncSubscription()
        }
    }

    /**
     * Uses a single snapshot of the subscription list; later changes are not picked up by this
     * call.
     */
    suspend fun syncSubscriptions() {
        syncer.refreshSubscriptions(subscriptionRepository.observeSubscriptions().first())
    }

    /**
     * Returns at once if no registration is pending for this id.
     */
    suspend fun awaitPendingRegistration(subscriptionId: String) {
        pendingRegistrations[subscriptionId]?.await()
    }

    suspend fun lookupDomain(domain: String): String =
        try {
            providerConfigRepository.fetchOnIo(domain, hashedUserId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            System.err.println("[PremiumIntegration] Domain lookup unavailable: ${e.javaClass.simpleName}")
            // On any other failure the input domain is returned unchanged.
            domain
        }

    fun refreshSubscriptionConfig(subscription: Subscription) {
        scope.launch(Dispatchers.IO) {
            val host = providerConfigRepository.extractHost(subscription.url) ?: return@launch
            val config = providerConfigRepository.fetchConfig(host, hashedUserId).getOrNull() ?: return@launch

            subscriptionRepository.updateSubscription(
                id = subscription.id,
                url = subscription.url,
                mapper = { latest -> applyConfigToSubscription(latest, config, false, preferences) },
            )
        }
    }
}
