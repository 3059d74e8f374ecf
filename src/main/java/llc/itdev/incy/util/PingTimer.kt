package llc.itdev.incy.util

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class PingTimer(
    configuredSeconds: Int,
    private val clock: () -> Long = System::nanoTime
) {
    val timeoutSeconds: Int = normalizeSeconds(configuredSeconds)
    // Two extra seconds of grace on top of the configured timeout
    private val deadlineNanos: Long = clock() + TimeUnit.SECONDS.toNanos(timeoutSeconds.toLong() + 2L)

    fun remainingMillis(): Long {
        val remainingNanos = deadlineNanos - clock()
        // Throwing here lets callers treat an expired deadline like any other socket timeout.
        if (remainingNanos <= 0) throw SocketTimeoutException("Ping deadline exceeded")
        // Rounds up to 1 ms so a nearly expired deadline never yields 0, which socket APIs read as
        // no timeout.
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L)
    }

    companion object {
        /** Uses 3 seconds for non-positive values and caps the timeout at 30 seconds. */
        fun normalizeSeconds(configuredSeconds: Int): Int =
            configuredSeconds.takeIf { it > 0 }?.coerceAtMost(30) ?: 3
    }
}
