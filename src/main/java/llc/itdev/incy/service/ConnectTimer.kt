/*
 * Logs, for one named operation, the milliseconds each step took since the previous logStep call
 * and since construction.
 */
package llc.itdev.incy.service

internal class ConnectTimer(private val operation: String) {
    private val start = System.nanoTime()
    private var last: Long = start

    fun logStep(step: String) {
        val now = System.nanoTime()
        val stepMs = (now - last) / 1_000_000
        val totalMs = (now - start) / 1_000_000
        AppLogger.info("ConnectTiming", "$operation: $step took ${stepMs}ms, total ${totalMs}ms")
        last = now
    }
}
