package llc.itdev.incy.service

import llc.itdev.incy.domain.model.Subscription

/**
 * A lambda/function that combines preferences and subscriptions into a pair, mapping to ScheduleKey.
 * Equivalent to (Boolean, Int, List<Subscription>) -> Pair<Boolean, List<ScheduleKey>>.
 */
internal class CombineSubscriptionsLambda(private val owner: AutoUpdateService) {
    /**
     * Each subscription's next update time is computed from the shared interval in minutes,
     * converted to milliseconds once per subscription through the owner.
     */
    operator fun invoke(
        enabled: Boolean,
        interval: Int,
        subscriptions: List<Subscription>
    ): Pair<Boolean, List<AutoUpdateService.ScheduleKey>> {
        val keys = subscriptions.map { s ->
            AutoUpdateService.ScheduleKey(
                id = s.id,
                url = s.url,
                enabled = s.isEnabled,
                nextUpdate = s.getNextUpdateTime(owner.minutesToMillis(interval))
            )
        }
        // The enabled flag is kept alongside the keys so a toggle alone changes the pair and
        // passes distinctUntilChanged.
        return Pair(enabled, keys)
    }
}
