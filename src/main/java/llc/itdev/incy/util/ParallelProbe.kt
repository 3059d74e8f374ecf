package llc.itdev.incy.util

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

object ParallelProbe {
    /**
     * Runs [block] for every entry of [fallbacks] at once, each with the whole timeout in
     * milliseconds, and returns the first result above zero, cancelling the others; null when none
     * has one.
     */
    suspend fun raceForPositive(
        fallbacks: List<String>,
        timeoutSec: Int,
        block: suspend (String, Int) -> Int?,
    ): Int? = coroutineScope {
        // A timeout of 5 seconds becomes 5000 ms, and each block gets that whole amount.
        val pending = fallbacks.map { entry -> async { block(entry, timeoutSec * 1000) } }.toMutableList()
        var winner: Int? = null
        while (pending.isNotEmpty() && winner == null) {
            val (done, value) = select {
                pending.forEach { deferred -> deferred.onAwait { deferred to it } }
            }
            // Removing the finished one keeps select from picking it again. A null or non-positive
            // result just waits for the rest.
            pending.remove(done)
            if (value != null && value > 0) winner = value
        }
        // Blocks that are still running are cancelled. With no fallbacks, the loop never runs and
        // the result is null.
        pending.forEach { it.cancel() }
        winner
    }
}
