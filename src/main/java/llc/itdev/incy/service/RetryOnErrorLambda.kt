package llc.itdev.incy.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * A lambda/function that handles retries on flow errors.
 * Equivalent to suspend FlowCollector<Pair<Boolean, List<ScheduleKey>>>.(Throwable, Long) -> Boolean.
 */
internal class RetryOnErrorLambda {
    suspend operator fun invoke(
        collector: FlowCollector<Pair<Boolean, List<AutoUpdateService.ScheduleKey>>>,
        error: Throwable,
        attempt: Long
    ): Boolean {
        // Cancellation is never retried, so stopping the collecting scope ends the flow instead of
        // looping.
        if (error is CancellationException) return false
        // Every other error waits one minute and retries without limit; attempt is ignored.
        delay(60_000L)
        return true
    }
}
