package llc.itdev.incy.service

/**
 * A functor-as-class standing for a reference to [UpdateScheduler.enabledIntervalMs].
 * Delegates to [UpdateScheduler.enabledIntervalMs].
 */
internal class EnabledIntervalFunction(private val receiver: UpdateScheduler) {
    /**
     * Suspends for as long as enabledIntervalMs does.
     */
    suspend operator fun invoke() = receiver.enabledIntervalMs()
}
