/*
 * Starts, watches and stops the xray core through the native IncyCore bridge, and keeps a bounded
 * in-memory log of its own events. startXray writes the config to disk, restarts any running core,
 * starts a background monitor and reports failure as a Result. stopXray cancels the monitor before
 * stopping the native core, and both paths keep the running flow in step with the core.
 * awaitSocksReady polls the SOCKS listener after start, using credentials looked up from the
 * config that the last startXray or setProxyHost call stored.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.ProcessMemoryDiagnostics
import llc.itdev.incy.platform.TunnelService
import llc.itdev.incy.util.SocksProbe

class XrayProcessManager {

    /**
     * With SupervisorJob, a failing child such as the monitor does not cancel this scope or its
     * other children.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var startupJob: Job? = null
    private var monitorJob: Job? = null

    /**
     * Set true only after a successful native start, and false on stop or when the monitor finds
     * that the core has exited.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    private val logs: StateFlow<List<String>> = _logs.asStateFlow()

    // Config JSON used to look up SOCKS credentials when probing the port
    @Volatile
    private var proxyHost: String? = null

    fun startXray(configJson: String): Result<Unit> {
        setProxyHost(configJson)
        return try {
            // The native library is loaded on demand, and init is tried only when it is not
            // already loaded.
            if (!IncyCore.isNativeLoaded() && !IncyCore.init()) {
                return Result.failure(Exception("Failed to load incycore native library"))
            }
            // A running core is stopped before a restart; if stopXray throws, the catch below
            // turns that into a failed Result.
            if (_running.value || IncyCore.xrayIsRunning()) stopXray()
            monitorJob?.cancel()
            val configFile = AppPaths.xrayConfigFile
            configFile.parentFile?.mkdirs()
            configFile.writeText(configJson)
            IncyCore.initGeoFiles()
            AppLogger.info("XrayProc", "Starting xray via incycore...")
            // A null return means success; any other value is the error text.
            val rc = IncyCore.xrayStart(configJson)
            if (rc != null) {
                AppLogger.error("XrayProc", "xray start failed: $rc")
                appendLog("[XrayProcessManager] xray start failed: $rc")
                return Result.failure(Exception(rc))
            }
            _running.value = true
            appendLog("[XrayProcessManager] xray started via incycore")
            AppLogger.info("XrayProc", "xray started, version: ${IncyCore.getXrayVersion()}")
            val logFile = TailReader.resolveXrayLogFile(configJson)
            // The monitor polls every 3000ms and logs a memory snapshot on cycles 0, 10, 20 and so
            // on, roughly every 30s, but only when a log file was resolved.
            monitorJob = scope.launch {
                var cycle = 0
                while (isActive) {
                    if (logFile != null && cycle % 10 == 0) {
                        AppLogger.info("XrayMemory", ProcessMemoryDiagnostics.snapshot())
                    }
                    cycle++
                    delay(3000)
                    // After an unexpected exit the monitor clears running and ends itself without
                    // calling stopXray.
                    if (!IncyCore.xrayIsRunning()) {
                        _running.value = false
                        AppLogger.error(
                            "XrayProc",
                            "Core stopped unexpectedly; ${ProcessMemoryDiagnostics.snapshot()}"
                        )
                        appendLog("[XrayProcessManager] xray stopped unexpectedly")
                        break
                    }
                }
            }
            if (!IncyCore.xrayIsRunning()) {
                stopXray()
                return Result.failure(Exception("xray exited immediately after start"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            // Cleanup errors are swallowed so that the caller gets the original exception.
            try {
                stopXray()
            } catch (_: Exception) {
            }
            Result.failure(e)
        }
    }

    fun stopXray() {
        startupJob = null
        monitorJob?.cancel()
        monitorJob = null
        // If the native library was never loaded, rc is null and the core is treated as stopped.
        val rc = if (IncyCore.isNativeLoaded()) IncyCore.xrayStop() else null
        if (!rc.isNullOrBlank()) {
            // On failure, running mirrors the core's real state before the exception is thrown,
            // and no "stopped" line is logged.
            _running.value = IncyCore.xrayIsRunning()
            throw IllegalStateException("Ferrum stop failed: $rc")
        }
        _running.value = false
        appendLog("[XrayProcessManager] xray stopped")
    }

    fun setProxyHost(configJson: String) {
        proxyHost = configJson
    }

    fun isSocksPortOpen(port: Int, timeoutMs: Int): Boolean {
        // If no config is stored, creds is null and the probe runs without authentication.
        val creds = proxyHost?.let { SocksProbe.findSocksAuth(it, port) }
        return SocksProbe.checkSocks(port, timeoutMs, creds)
    }

    /**
     * Poll the SOCKS port until the listener is ready or the timeout passes.
     * Waits 100ms between the first ten attempts and 300ms after that.
     */
    suspend fun awaitSocksReady(
        port: Int = TunnelService.SOCKS_PORT,
        timeoutMs: Long = 20_000,
    ): Boolean {
        // Holds the start time, and every elapsed value is measured from it.
        val deadline = System.nanoTime()
        var attempt = 0
        while (true) {
            val elapsedMs = (System.nanoTime() - deadline) / 1_000_000L
            if (elapsedMs >= timeoutMs) break
            attempt++
            currentCoroutineContext().ensureActive()
            // The remaining budget is recomputed after the cancellation check, so no probe gets
            // more time than is left.
            val remainingMs = timeoutMs - (System.nanoTime() - deadline) / 1_000_000L
            if (remainingMs <= 0) break
            // Runs the blocking socket probe on IO, and cancelling the coroutine interrupts that
            // thread.
            val open = runInterruptible(Dispatchers.IO) {
                probeSocks(port, remainingMs)
            }
            if (open) {
                val readyMs = (System.nanoTime() - deadline) / 1_000_000L
                appendLog("[XrayProcessManager] SOCKS5 :$port ready after ${readyMs}ms (attempt $attempt)")
                return true
            }
            // Attempts 1 to 9 wait 100ms, and attempt 10 onward waits 300ms.
            val delayMs = if (attempt < 10) 100L else 300L
            delay(delayMs)
        }
        appendLog("[XrayProcessManager] SOCKS5 :$port did not respond within ${timeoutMs}ms ($attempt attempts)")
        return false
    }

    private fun probeSocks(port: Int, timeoutMs: Long): Boolean {
        // Each probe is capped at 1000ms, so 400ms remaining gives a 400ms socket timeout.
        val socketTimeout = minOf(1000L, timeoutMs).toInt()
        return isSocksPortOpen(port, socketTimeout)
    }

    private fun appendLog(line: String) {
        val maxLines = 2000
        val current = _logs.value
        // At 2000 lines it keeps the newest 1999 and appends the new line, so the list stays at
        // 2000.
        _logs.value = if (current.size >= maxLines) {
            current.subList(current.size - maxLines + 1, current.size) + line
        } else {
            current + line
        }
        AppLogger.writeLine(line)
    }
}
