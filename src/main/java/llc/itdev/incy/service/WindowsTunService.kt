/*
 * Waits for a Windows TUN adapter that a separate worker brings up, and exposes whether that
 * happened as a running flag. The detailed start overload forwards to the SOCKS overload and turns
 * its failed Result into an exception, while stop and destroy only clear the flag. Companion
 * helpers wait for the adapter to disappear and restore DNS settings captured in a cache-directory
 * JSON file.
 */
package llc.itdev.incy.service

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.LegacyDnsRecovery
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.TunnelService
import llc.itdev.incy.platform.WindowsAdapterEnum
import llc.itdev.incy.platform.WindowsDnsNative
import llc.itdev.incy.platform.WindowsTunWorker

class WindowsTunService : TunnelService, TunManager {
    private val running = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = running.asStateFlow()

    override suspend fun start(
        socksPort: Int,
        serverAddress: String?,
        useFragmentation: Boolean,
        logLevel: String,
        socksUsername: String?,
        socksPassword: String?,
        preferredIPType: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Cleared first so observers never see true left over from an earlier run while this
        // attempt waits.
        running.value = false

        try {
            withTimeout(TUN_START_TIMEOUT_MS) {
                while (WindowsAdapterEnum.ifIndexOf(TunnelService.TUN_DEVICE) == null) {
                    // A dead worker fails the loop at once with this message instead of spending
                    // the whole 30-second timeout polling.
                    check(WindowsTunWorker.isRunning()) {
                        "The INCY Windows TUN worker stopped before the adapter was ready"
                    }
                    delay(100)
                }
            }

            // Checked again after the loop because the adapter can appear just as the worker
            // exits.
            check(WindowsTunWorker.isRunning()) {
                "The INCY Windows TUN worker stopped"
            }

            running.value = true
            Result.success(Unit)
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this clause must come
            // first, or a timeout would be rethrown instead of returned as a failed Result.
            Result.failure(
                IllegalStateException("Ferrum TUN adapter did not become available", e),
            )
        } catch (e: CancellationException) {
            // Cancellation propagates; other failures become a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** The worker started with the core brings up the adapter; this waits for it. */
    override suspend fun start(
        configJson: String,
        tag: String,
        bypassLan: Boolean,
        blockQuic: Boolean,
        bypassApps: List<String>,
        bypassRoutes: List<String>,
        allowIpv6: Boolean,
        killSwitch: Boolean,
        serverIp: String?,
        primaryDns: String,
        secondaryDns: String?,
        domesticDns: String?,
        dnsStrategy: String,
    ) {
        // Only serverIp is passed on, with null becoming an empty string, and every other argument
        // is ignored here.
        start(serverAddress = serverIp ?: "").getOrThrow()
    }

    override suspend fun stop() {
        running.value = false
    }

    override fun destroy() {
        running.value = false
    }

    companion object {
        private const val TUN_START_TIMEOUT_MS = 30_000L
        private const val TUN_STOP_TIMEOUT_MS = 15_000L
        private const val TUN_STOP_POLL_MS = 100L

        /**
         * Returns true once the adapter lookup gives null, or false when it is still present after
         * 15000 ms. That counts only requested delays, not wall time: after 150 waits of 100 ms,
         * the 151st lookup is the last one. findIndex and delayFn can be swapped, for example in
         * tests.
         */
        suspend fun waitForAdapter(
            findIndex: (String) -> Int? = WindowsAdapterEnum::ifIndexOf,
            delayFn: suspend (Long) -> Unit = { delay(it) },
        ): Boolean {
            var elapsedMs = 0L
            while (true) {
                if (findIndex(TunnelService.TUN_DEVICE) == null) return true
                if (elapsedMs >= TUN_STOP_TIMEOUT_MS) return false
                delayFn(TUN_STOP_POLL_MS)
                elapsedMs += TUN_STOP_POLL_MS
            }
        }

        /**
         * Lazy, so the file, native wrapper and logger are built only when recovery first runs on
         * Windows.
         */
        private val legacyDnsRecovery = lazy {
            LegacyDnsRecovery(
                file = File(AppPaths.cacheDir, "win_dns_capture.json"),
                native = WindowsDnsNative(),
                log = { message ->
                    AppLogger.warn("WinTun", message)
                },
            )
        }

        fun recoverLegacyDns() {
            if (!OsDetector.isWindows) return
            try {
                if (legacyDnsRecovery.value.restore()) {
                    // The DNS cache is flushed only when restore reports that it changed
                    // something.
                    WindowsDnsNative.flushCache()
                }
            } catch (e: Throwable) {
                // Any Throwable is logged and swallowed, so a failed recovery never reaches the
                // caller.
                AppLogger.warn("WinTun", "Legacy DNS recovery pending: ${e.message}")
            }
        }
    }
}
