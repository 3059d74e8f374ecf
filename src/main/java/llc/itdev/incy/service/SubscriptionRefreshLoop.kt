package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Subscription refresh loop.
 *
 * Picks the single earliest-due subscription and waits until it is due
 * (at most five minutes at a time) or until the subscription list changes.
 */
internal class SubscriptionRefreshLoop(private val owner: AutoUpdateService) {

    suspend fun run(scope: CoroutineScope) {
        // Conflated, so any burst of list changes collapses into one pending wake-up and trySend
        // never blocks or fails for lack of room.
        val changedSubs = Channel<Unit>(capacity = Channel.CONFLATED)
        // Subscription list, auto-update switch and interval changes all wake the loop.
        scope.launch { ObserveSubscriptionsLambda(owner, changedSubs)() }
        // Per-subscription retry state: tracks backoff delay and is dropped once the
        // subscription no longer matches it or is gone.
        val retries = mutableMapOf<String, AutoUpdateService.RetryState>()
        while (scope.isActive) {
            try {
                val nowWall = owner.wallClockNow()
                val intervalMs = EnabledIntervalFunction(owner)()
                // Without a usable wall clock no due time can be computed, and with auto-update
                // off nothing is due, so the loop sleeps until a change arrives.
                if (nowWall == null || intervalMs == null) {
                    ReceiveFirstSignalLambda(changedSubs)()
                    continue
                }
                val subs = owner.repository.observeSubscriptions().first()
                val subsById = subs.associateBy { it.id }
                // Drops retry state whose subscription is gone (lookup yields null) or no longer
                // matches it, so stale backoff never delays a changed subscription.
                retries.entries.removeAll { (id, r) ->
                    subsById[id]?.let { !r.matches(it) } != false
                }
                // Due time is the later of the schedule and any pending retry, so a failing
                // subscription cannot be picked before its backoff ends.
                val target = subs.minByOrNull { sub ->
                    maxOf(sub.getNextUpdateTime(intervalMs), retries[sub.id]?.retryAtMs ?: 0L)
                }
                if (target == null) {
                    ReceiveFirstSignalLambda(changedSubs)()
                    continue
                }
                val retry = retries[target.id]
                val firstAtMs = maxOf(
                    target.getNextUpdateTime(intervalMs),
                    retry?.retryAtMs ?: 0L,
                )
                val delayMs = firstAtMs - nowWall
                if (delayMs > 0) {
                    // Capped at five minutes so the due time is recomputed regularly; a list
                    // change ends the wait early.
                    withTimeoutOrNull(minOf(delayMs, 5 * 60_000L)) { ReceiveSecondSignalLambda(changedSubs)() }
                    continue
                }
                owner.repository.refreshSubscription(target.id) { intervalMs / 1000L }
                    ?.onFailure {
                        // Backoff doubles from one minute up to fifteen: 60s, 120s, 240s, 480s,
                        // 900s, then stays at 900s.
                        val backoff = if (retry != null) (retry.backoffMs shl 1).coerceAtMost(15 * 60_000L)
                        else 60_000L
                        retries[target.id] = AutoUpdateService.RetryState(
                            target.url,
                            target.lastUpdated,
                            backoff,
                            System.currentTimeMillis() + backoff,
                        )
                        System.err.println(
                            "[AutoUpdater] Subscription ${target.id} refresh failed " +
                            "(${it.javaClass.simpleName}); retry in ${backoff / 1000L}s",
                        )
                    }?.onSuccess {
                        retries.remove(target.id)
                        println("[AutoUpdater] Refreshed subscription ${target.id}")
                    }
            } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    System.err.println("[AutoUpdater] Schedule failed (${e.javaClass.simpleName})")
                    // Waits up to a minute or until the list changes, so a repeating failure does
                    // not spin the loop.
                    withTimeoutOrNull(60_000L) { ReceiveSecondSignalLambda(changedSubs)() }
                }
        }
    }
}
