package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [action] once after [settleMs] of quiet time.
 * Generation counter also guards against actions queued before [cancelPending].
 */
class Debouncer(
    private val scope: CoroutineScope,
    private val settleMs: Long = 3000,
) {
    /**
     * Tracks the monotonic token used to detect and reject stale debounce callbacks.
     */
    private var generation: Long = 0L

    /**
     * Holds the currently pending background job, if any.
     */
    private var job: Job? = null

    @Synchronized
    fun cancelPending() {
        // Bumping the generation stops a job already past its delay from running its action, even
        // when cancellation arrives late.
        generation += 1
        job?.cancel()
        job = null
    }

    /**
     * Queues one debounced [action], ignoring duplicate requests while a job is active.
     */
    @Synchronized
    fun schedule(action: suspend () -> Unit) {
        // While a job is still pending or running, later requests are dropped rather than
        // restarting the delay.
        if (job?.isActive == true) return
        val token = generation
        job = scope.launch {
            delay(settleMs)
            // Checked under the same lock as cancelPending, so a cancel during the delay always
            // stops the action.
            val stillValid = synchronized(this@Debouncer) { generation == token }
            if (!stillValid) return@launch
            action()
        }
    }
}
