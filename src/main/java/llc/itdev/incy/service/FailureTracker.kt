package llc.itdev.incy.service

/**
 * Tracks failures per key with an exponential backoff of 30 minutes,
 * doubling with each attempt and capped at 6 hours.
 */
internal class FailureTracker {
    private data class Failure(val attempts: Int, val after: Long)

    private val failures = mutableMapOf<String, Failure>()

    fun retainKeys(keys: Set<String>) {
        /**
         * Drops tracked failures for keys no longer in use.
         */
        failures.keys.retainAll(keys)
    }

    fun isRetryAllowed(baseKey: String, now: Long = System.currentTimeMillis()): Boolean =
        now >= (failures[baseKey]?.after ?: 0L)

    fun clearFailure(baseKey: String) {
        failures.remove(baseKey)
    }

    fun recordFailure(baseKey: String, now: Long = System.currentTimeMillis()) {
        // Attempts stop at 5, the first count that reaches the cap.
        val attempts = ((failures[baseKey]?.attempts ?: 0) + 1).coerceAtMost(5)
        // Minutes per attempt: 30, 60, 120, 240, then 480 capped to 360.
        val delay = (30L * (1L shl (attempts - 1))).coerceAtMost(360L)
        failures[baseKey] = Failure(attempts, now + delay * 60_000L)
    }
}
