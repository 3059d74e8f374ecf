package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager

/**
 * Records one connection session into the usage statistics: the connection itself on [start], and
 * the traffic and connected time from the core's cumulative counters, flushed every
 * [FLUSH_INTERVAL_MS] and on [stop].
 */
class PingLogger(private val preferences: PreferencesManager) {
    /**
     * SupervisorJob keeps one failed write from cancelling later ones.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var active = false
    private var lastUp = 0L
    private var lastDown = 0L
    private var pendingUp = 0L
    private var pendingDown = 0L
    private var lastFlushAt = 0L
    /** Connected time not yet counted as a whole minute. */
    private var pendingMs = 0L

    @Synchronized
    fun start(address: String?) {
        active = true
        lastUp = 0L
        lastDown = 0L
        pendingUp = 0L
        pendingDown = 0L
        pendingMs = 0L
        lastFlushAt = System.currentTimeMillis()
        // Copied so the coroutine records this start time even if a flush moves lastFlushAt first.
        val at = lastFlushAt
        // Without an address no connection is recorded, but traffic is still counted.
        if (address != null) scope.launch { preferences.recordConnection(address, at) }
    }

    /** Takes the cumulative counters; a counter that went back (core restart) starts a new baseline. */
    @Synchronized
    fun onTraffic(up: Long?, down: Long?) {
        // A null counter leaves the baseline unchanged.
        if (!active || up == null || down == null) return
        // After a core restart, e.g. lastUp 5000 and up 1200, the whole 1200 is added.
        pendingUp += if (up >= lastUp) up - lastUp else up
        pendingDown += if (down >= lastDown) down - lastDown else down
        lastUp = up
        lastDown = down
        if (System.currentTimeMillis() - lastFlushAt >= FLUSH_INTERVAL_MS) flush()
    }

    @Synchronized
    fun stop() {
        // Stop without start, or a second stop, does nothing.
        if (!active) return
        flush()
        active = false
    }

    private fun flush() {
        val now = System.currentTimeMillis()
        val up = pendingUp
        val down = pendingDown
        // E.g. 150000 ms pending counts 2 minutes and keeps 30000 ms for the next flush.
        pendingMs += now - lastFlushAt
        val minutes = pendingMs / 60_000L
        pendingMs -= minutes * 60_000L
        pendingUp = 0L
        pendingDown = 0L
        lastFlushAt = now
        scope.launch {
            preferences.addTraffic(up, down)
            if (minutes > 0) preferences.addConnectionTime(minutes)
        }
    }

    companion object {
        const val FLUSH_INTERVAL_MS = 10_000L
    }
}
