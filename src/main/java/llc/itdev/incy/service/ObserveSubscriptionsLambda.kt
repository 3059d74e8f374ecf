/*
 * Turns the auto-update enabled flag, update interval and subscription list into a stream of
 * wake-up signals: each combined value is mapped to schedule keys, repeated values are dropped,
 * and each new value puts one Unit into the channel. After any error other than cancellation, the
 * stream restarts after a one-minute delay.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.retryWhen

/**
 * A lambda/function that observes preferences and subscriptions, emitting signals to a channel.
 * Equivalent to suspend () -> Unit.
 */
internal class ObserveSubscriptionsLambda(
    private val owner: AutoUpdateService,
    private val signalChannel: Channel<Unit>
) {
    /**
     * Suspends while collecting, and returns only if all three source flows complete or the caller
     * is cancelled.
     */
    suspend operator fun invoke() {
        // Emits after each of the three sources has produced a value, and again whenever any of
        // them changes.
        combine(
            owner.preferences.enabledFlow(),
            owner.preferences.intervalFlow(),
            owner.repository.observeSubscriptions()
        ) { enabled, interval, subscriptions ->
            CombineSubscriptionsLambda(owner)(enabled, interval, subscriptions)
        }
            .distinctUntilChanged()
            .retryWhen { error, attempt -> RetryOnErrorLambda()(this, error, attempt) }
            .collect(ChannelSignalCollector(signalChannel))
    }
}
