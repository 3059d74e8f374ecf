package llc.itdev.incy.service

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-key backoff: after a failure the same key is not tried again until its wait has passed (the
 * wait doubles with each failure, up to [maxBackoffMs]); a success clears the key.
 */
class RetryState(
    private val initialBackoffMs: Long = 30_000L,
    private val maxBackoffMs: Long = 30 * 60_000L,
) {
    private class Entry(val backoffMs: Long, val retryAtMs: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Runs [block] unless [key] is still waiting; then fails with [UplinkException] without running it. */
    suspend fun withRetry(key: String, block: suspend () -> Result<Unit>): Result<Unit> {
        val now = System.currentTimeMillis()
        /**
         * A deferred call leaves the entry and its wait untouched; it neither lengthens nor clears
         * the wait.
         */
        entries[key]?.let { if (now < it.retryAtMs) return Result.failure(UplinkException("retry of $key deferred")) }
        val result = block()
        if (result.isSuccess) {
            entries.remove(key)
        } else {
            // With the defaults the waits run 30 s, 60 s, 120 s and so on, capped at 30 min.
            val backoff = entries[key]?.let { (it.backoffMs * 2).coerceAtMost(maxBackoffMs) } ?: initialBackoffMs
            // The clock is read again, so the wait counts from when block finished.
            entries[key] = Entry(backoff, System.currentTimeMillis() + backoff)
        }
        return result
    }
}
