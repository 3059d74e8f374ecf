/*
 * Serializes background work on the given scope: each launch cancels the previously stored job,
 * and a shared mutex makes the new block wait until the cancelled one releases the lock, so at
 * most one launched block runs at a time.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServiceController(private val scope: CoroutineScope) {
    private val mutex = Mutex()
    private var job: Job? = null

    @Synchronized
    fun launchJob(block: suspend () -> Unit): Job {
        job?.cancel()
        // The job starts lazily so it is stored in the field before it can run, which lets
        // cancelJob reach it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            mutex.withLock {
                // This skips a block whose job was cancelled while it was waiting for the lock.
                ensureActive()
                block()
            }
        }
        this.job = job
        job.start()
        return job
    }

    @Synchronized
    fun cancelJob() {
        job?.cancel()
    }

    /**
     * Runs [prepare], computes a value, runs [prepare] again and delivers the value only if the caller is still active.
     */
    suspend fun <T> runAndDeliver(
        prepare: suspend () -> Unit,
        compute: suspend () -> T,
        deliver: (T) -> Unit
    ) {
        prepare()
        val value = compute()
        prepare()
        currentCoroutineContext().ensureActive()
        deliver(value)
    }
}
