package llc.itdev.incy.service

/**
 * A functor-as-class standing for a reference to [AutoUpdateService.enabledIntervalMs].
 * Delegates to [AutoUpdateService.enabledIntervalMs].
 */
internal class EnabledIntervalFunction(private val receiver: AutoUpdateService) {
    /**
     * Suspends for as long as enabledIntervalMs does.
     */
    suspend operator fun invoke() = receiver.enabledIntervalMs()
}
