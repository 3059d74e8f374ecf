package llc.itdev.incy.data.config

import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionLocalSource
import llc.itdev.incy.data.subscription.SubscriptionFetcher
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionConfig

/**
 * Преобразует каждую подписку списка через [repository] и отдаёт отсортированный список.
 */
fun Flow<List<Subscription>>.sorted(repository: SubscriptionRepository): Flow<List<Subscription>> =
    map { list -> list.map { repository.prepare(it) }.sortedWith(OrderTiebreakComparator(ActiveFirstComparator())) }

/** Enabled subscriptions before disabled ones. */
class ActiveFirstComparator : Comparator<Subscription> {
    override fun compare(a: Subscription, b: Subscription): Int = compareValues(!a.isEnabled, !b.isEnabled)
}

/** [primary] first; ties go by order index, then newest first, as the database lists them. */
class OrderTiebreakComparator(private val primary: Comparator<Subscription>) : Comparator<Subscription> {
    override fun compare(a: Subscription, b: Subscription): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: a.orderIndex.compareTo(b.orderIndex).takeIf { it != 0 }
            ?: b.createdAt.compareTo(a.createdAt)
}

/**
 * The user's subscriptions: stored rows ([localSource]), fetched by [SubscriptionFetcher], their
 * servers kept in step through [configRepository].
 */
class SubscriptionRepository(
    private val localSource: SubscriptionLocalSource,
    private val configRepository: ConfigRepository,
    private val routingRepository: RoutingProfileRepository,
    private val preferences: PreferencesManager,
) {
    private val fetcher = SubscriptionFetcher()

    /** Provider (premium) configs by subscription id; not stored in the database. */
    private val premiumConfigs = ConcurrentHashMap<String, SubscriptionConfig>()

    /** Subscriptions whose server list changed on a fetch and was not yet reported. */
    private val changedIds = ConcurrentHashMap.newKeySet<String>()

    fun observeSubscriptions(): Flow<List<Subscription>> = localSource.observeAll().sorted(this)
    fun subscriptions(): Flow<List<Subscription>> = observeSubscriptions()
    fun subscriptionsFlow(): Flow<List<Subscription>> = observeSubscriptions()
    fun observeAll(): Flow<List<Subscription>> = observeSubscriptions()

    fun subscriptionFlow(id: String): Flow<Subscription?> =
        observeSubscriptions().map { list -> list.firstOrNull { it.id == id } }

    /** [subscription] with its provider config attached, when one was received this session. */
    fun prepare(subscription: Subscription): Subscription =
        premiumConfigs[subscription.id]?.let { subscription.copy(premiumConfig = it) } ?: subscription

    /**
     * Fetches [url] and stores the subscription and its servers; a URL already stored is refreshed
     * instead of added twice. A `#name` fragment names a new subscription. [preferApp] sends the
     * device id even when the setting is off (a link made for this app).
     */
    suspend fun fetchSubscription(url: String, preferApp: Boolean = false): Result<Subscription> {
        val trimmed = url.trim()
        val (base, fragment) = Subscription.splitFragment(trimmed)
        val existing = localSource.observeAll().first().firstOrNull { it.url == trimmed || it.baseUrl == base }
        val subscription = existing ?: Subscription(
            name = fragment?.let { runCatching { URLDecoder.decode(it, Charsets.UTF_8) }.getOrDefault(it) }
                ?: runCatching { URI(base).host }.getOrNull() ?: base,
            url = trimmed,
            orderIndex = localSource.count(),
        )
        return refresh(subscription, isNew = existing == null, preferApp = preferApp)
    }

    /**
     * Refreshes the stored subscription [id]. Null when it is not stored, or when [intervalSec]
     * gives null (automatic updates off).
     */
    suspend fun refreshSubscription(id: String, intervalSec: (() -> Long?)? = null): Result<Subscription>? {
        if (intervalSec != null && intervalSec() == null) return null
        val subscription = localSource.getById(id) ?: return null
        return refresh(subscription, isNew = false, preferApp = false)
    }

    private suspend fun refresh(subscription: Subscription, isNew: Boolean, preferApp: Boolean): Result<Subscription> {
        val fetched = withContext(Dispatchers.IO) {
            fetcher.fetch(
                subscription,
                useNativeClient = preferApp || preferences.sendHwid.first(),
                customUserAgent = preferences.customUserAgent.first(),
            )
        }
        val result = fetched.getOrElse { return Result.failure(it) }
        val meta = result.metadata

        // A provider routing profile is kept under this subscription's id, as PingPreparer finds it.
        val routing = result.autoroutingProfile?.copy(
            providerSubscriptionId = subscription.id,
            providerName = subscription.displayName,
        )
        if (routing != null) {
            routingRepository.saveProfileIfChanged(routing, makeActive = preferences.autoRouting.first())
        }
        if (result.hasAutoroutingDirective) preferences.setRoutingEnabled(false)
        if (result.muxDisabled) preferences.setMuxEnabled(false)
        if (result.fragmentDisabled) preferences.setNoisesEnabled(false)

        val updated = subscription.copy(
            profileName = meta.profileName ?: subscription.profileName,
            routingProfileName = routing?.name ?: subscription.routingProfileName,
            lastUpdated = System.currentTimeMillis(),
            updateInterval = meta.updateInterval ?: subscription.updateInterval,
            serversCount = result.servers.size,
            userInfo = meta.userInfo ?: subscription.userInfo,
            supportURL = meta.supportURL ?: subscription.supportURL,
            supportEmail = meta.supportEmail ?: subscription.supportEmail,
            webPageURL = meta.webPageURL ?: subscription.webPageURL,
            announceURL = meta.announceURL ?: subscription.announceURL,
            announce = meta.announce ?: subscription.announce,
            premiumUrl = meta.premiumUrl ?: subscription.premiumUrl,
            tunnelDns = meta.tunnelDns ?: subscription.tunnelDns,
            tunnelMtu = meta.tunnelMtu ?: subscription.tunnelMtu,
            bannerText = meta.bannerText,
            bannerButtonText = meta.bannerButtonText,
            bannerButtonUrl = meta.bannerButtonUrl,
            bannerBgColor = meta.bannerBgColor,
            bannerButtonColor = meta.bannerButtonColor,
            expiryBannerText = meta.expiryBannerText,
            expiryBannerButtonText = meta.expiryBannerButtonText,
            expiryBannerButtonUrl = meta.expiryBannerButtonUrl,
            expiryBannerBgColor = meta.expiryBannerBgColor,
            expiryBannerButtonColor = meta.expiryBannerButtonColor,
            expiryBannerTextColor = meta.expiryBannerTextColor,
            expiryBannerButtonTextColor = meta.expiryBannerButtonTextColor,
            hideUrl = meta.hideUrl ?: subscription.hideUrl,
            hideCheck = meta.hideCheck ?: subscription.hideCheck,
        )
        if (isNew) localSource.insert(updated) else localSource.update(updated)

        val changed = configRepository.syncSubscription(
            subscription.id,
            // The provider's order is kept through the order index.
            result.servers.mapIndexed { index, server -> server.copy(subscriptionId = subscription.id, orderIndex = index) },
        )
        if (changed || isNew) changedIds.add(subscription.id)

        // A provider that moved answers with its new address, verified by the domain service.
        meta.verifiedReplacementUrl?.let { newUrl -> localSource.updateUrl(subscription.id, subscription.url, newUrl) }

        return Result.success(prepare(localSource.getById(subscription.id) ?: updated))
    }

    /** Shows the subscription under [name] (kept across refreshes). */
    suspend fun rename(id: String, name: String) {
        localSource.updateById(id) { it.copy(customName = name.trim().ifEmpty { null }) }
    }

    /**
     * Of [ids], those whose server list changed on a fetch since they were last asked for (a new
     * subscription counts as changed); they are then forgotten.
     */
    fun pruneMissing(ids: Collection<String>): Set<String> =
        ids.filter { changedIds.remove(it) }.toSet()

    /** Stores [subscription]'s provider fields; the user's own choices stay (see [SubscriptionLocalSource.update]). */
    suspend fun update(subscription: Subscription) {
        localSource.update(subscription)
    }

    /** Removes the subscription and its servers. */
    suspend fun delete(id: String) {
        localSource.deleteById(id)
        configRepository.deleteConfigsBySubscription(id)
        premiumConfigs.remove(id)
        changedIds.remove(id)
    }

    /**
     * Applies [mapper] to the stored subscription [id] while its URL is still [url]; the provider
     * config the mapper attaches is kept for [prepare]. Null when not stored or the URL changed.
     */
    suspend fun updateSubscription(id: String, url: String, mapper: (Subscription) -> Subscription): Subscription? {
        val current = localSource.getById(id) ?: return null
        if (current.url != url) return null
        return localSource.updateById(id) { mapper(prepare(it)) }
            ?.also { updated -> updated.premiumConfig?.let { premiumConfigs[id] = it } }
    }
}
