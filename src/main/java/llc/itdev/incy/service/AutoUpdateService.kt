package llc.itdev.incy.service

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import llc.itdev.incy.data.config.PremiumIntegration
import llc.itdev.incy.data.config.SubscriptionRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.platform.DesktopNotifier

/**
 * Keeps subscriptions fresh: refreshes each one when it is due (while auto-update is on), checks
 * for expiring subscriptions and polls the provider's commands. [start] runs the loops.
 */
class AutoUpdateService(
    val repository: SubscriptionRepository,
    val preferences: PreferencesManager,
    private val commandClient: PremiumIntegration? = null,
) {
    /**
     * SupervisorJob keeps one failing loop from cancelling the others. stop cancels the jobs, not
     * the scope, so start can launch again.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var jobs: List<Job> = emptyList()

    /** Subscriptions already reported as expiring, so each is reported once per run. */
    private val notifiedExpiry: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** Backoff of a failed refresh; it holds only while the subscription is unchanged. */
    data class RetryState(
        val url: String,
        val lastUpdated: Long?,
        val backoffMs: Long,
        val retryAtMs: Long,
    ) {
        // A changed URL or a new lastUpdated means the subscription changed, so the stored backoff
        // no longer applies.
        fun matches(subscription: Subscription): Boolean =
            subscription.url == url && subscription.lastUpdated == lastUpdated
    }

    /** What the refresh schedule of one subscription depends on. */
    data class ScheduleKey(
        val id: String,
        val url: String,
        val enabled: Boolean,
        val nextUpdate: Long,
    )

    /** Starts the refresh, expiry and command loops; a second call while they run does nothing. */
    fun start() {
        if (jobs.any { it.isActive }) return
        jobs = listOf(
            scope.launch { SubscriptionRefreshLoop(this@AutoUpdateService).run(this) },
            scope.launch { PeriodicRefreshLoop(this@AutoUpdateService).run(this) },
            scope.launch { CommandPollLoop(this@AutoUpdateService).run(this) },
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        // Clearing the list lets the next start relaunch the loops.
        jobs = emptyList()
    }

    fun commandClient(): PremiumIntegration? = commandClient

    fun wallClockNow(): Long? = System.currentTimeMillis()

    /**
     * The Long multiplier keeps the product out of Int range; 30 minutes gives 1,800,000 ms.
     */
    fun minutesToMillis(minutes: Int): Long = minutes * 60_000L

    /** The refresh interval in milliseconds while auto-update is on, else null. */
    suspend fun enabledIntervalMs(): Long? =
        if (preferences.enabledFlow().first()) minutesToMillis(preferences.intervalFlow().first()) else null

    /** Notifies once about each subscription that expires within the configured number of days. */
    suspend fun checkExpiry() {
        if (!preferences.notifySubscriptionExpiry.first()) return
        val days = preferences.subscriptionExpiryNotifyDays.first()
        val nowSec = System.currentTimeMillis() / 1000L
        for (subscription in repository.observeSubscriptions().first()) {
            // expire is compared in Unix seconds with nowSec; a subscription without user info or
            // expiry is skipped.
            val expire = subscription.userInfo?.expire ?: continue
            val left = expire - nowSec
            // Already expired (left ≤ 0) or later than the window is skipped, and add returns
            // false for an id already notified. 129,600 s left (1.5 days) reads "2 day(s)".
            if (left in 1..days * 86_400L && notifiedExpiry.add(subscription.id)) {
                DesktopNotifier.showNotification(
                    subscription.displayName,
                    "Subscription expires in ${left / 86_400L + 1} day(s)",
                )
            }
        }
    }
}
