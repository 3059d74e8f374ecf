package llc.itdev.incy.data.subscription

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Runs provider requests so that a cancelled caller neither starts nor uses one. */
object RequestHeaders {
    /**
     * Runs [block] unless the calling coroutine is already cancelled, and drops its result if it
     * was cancelled meanwhile. [isSub] and [skipSni] describe the request (subscription or config
     * lookup, SNI left out) and do not change how it runs.
     */
    suspend fun <T> runWithCancelCheck(isSub: Boolean, skipSni: Boolean, block: suspend () -> T): T {
        // Throws CancellationException before [block] starts if the caller is already cancelled.
        currentCoroutineContext().ensureActive()
        val result = block()
        // The work in [block] has already run by now; cancellation here only discards its result.
        currentCoroutineContext().ensureActive()
        return result
    }
}
