package llc.itdev.incy.util

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicInteger

/**
 * Transforms [list] with up to [workerCount] concurrent workers and calls [onResult] for each output
 * as it arrives. Returns the outputs in input order; items not finished before the timeout,
 * or whose output is null, are left out.
 */
suspend fun <T, R> mapConcurrent(
    list: List<T>,
    workerCount: Int,
    transform: suspend (T) -> R,
    onResult: suspend (R) -> Unit,
    timeoutMillis: Long = 120_000L
): List<R> {
    require(workerCount > 0)
    require(timeoutMillis > 0L)
    if (list.isEmpty()) return emptyList()

    val nextIndex = AtomicInteger()
    // The capacity limits how far workers can run ahead of the collector.
    val channel = Channel<Pair<Int, R>>(minOf(workerCount, list.size))
    val results = MutableList<R?>(list.size) { null }

    withTimeoutOrNull(timeoutMillis) {
        coroutineScope {
            repeat(minOf(workerCount, list.size)) {
                launch {
                    while (true) {
                        // getAndIncrement gives each worker a distinct index, so every item is
                        // transformed exactly once.
                        val index = nextIndex.getAndIncrement()
                        if (index >= list.size) break
                        channel.send(index to transform(list[index]))
                    }
                }
            }
            try {
                repeat(list.size) {
                    val (index, output) = channel.receive()
                    results[index] = output
                    onResult(output)
                }
            } finally {
                // Releases workers still suspended in send if collection stops early on a timeout
                // or an onResult failure.
                channel.cancel()
            }
        }
    }

    // Null marks unfinished slots, so null outputs are dropped too.
    return results.filterNotNull()
}
