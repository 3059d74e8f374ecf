/*
 * Drives the macOS network extension through a native bridge library loaded with JNA. Every
 * operation goes through call, which sends an operation name plus a JSON request and parses the
 * JSON reply, turning an "error" field into an exception. The bridge loads lazily on first use, so
 * isConnected and stop can tell whether this process ever touched it. Connecting means activate,
 * then start, then awaitConnection, each of which polls status until it reaches a final state or
 * times out; stop polls until the status falls to 1 or below.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.StatsParser
import llc.itdev.incy.service.LegacyHelperCleanup
import org.json.JSONObject
import java.io.File
import kotlin.time.TimeSource

object MacNetworkExtension {
    private interface Bridge : Library {
        fun incy_ne_call(operation: String, request: String): Pointer?
        fun incy_ne_free(reply: Pointer)
    }

    /**
     * Kept as a Lazy object, not just a delegate, so isConnected and stop can check isInitialized
     * without loading the library. A missing dylib or a link failure becomes an
     * IllegalStateException, and because lazy stores no value when its initializer throws, the
     * next access tries to load again.
     */
    private val bridgeDelegate = lazy {
        val bridgeFile = File(AppPaths.binDir, "libincy-ne-client.dylib")
        if (!bridgeFile.isFile) {
            throw IllegalStateException("Install the signed INCY app in Applications to use the VPN tunnel.")
        }
        try {
            Native.load(
                bridgeFile.absolutePath,
                Bridge::class.java,
                mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"),
            )
        } catch (throwable: LinkageError) {
            throw IllegalStateException("Could not load the INCY Network Extension bridge", throwable)
        }
    }

    private val bridge by bridgeDelegate

    suspend fun activate() {
        if (LegacyHelperCleanup.hasLegacySudo()) {
            throw IllegalStateException("Restart INCY and approve removal of the old helper permissions before using the VPN tunnel.")
        }
        val activation = call("activate")
        // The activate reply is checked first, so an extension that is already ready returns
        // without polling; otherwise status is polled every 200 ms while activation is "idle" or
        // "pending", for at most 15 seconds.
        val state = withTimeoutOrNull(15_000) {
            var status = activation
            while (status.optString("activation") in setOf("idle", "pending")) {
                delay(200)
                status = call("status")
            }
            status
        } ?: throw IllegalStateException("The INCY network extension is still activating. Try connecting again.")
        // Any other activation value, including an unknown one, falls through to the exception
        // below, which uses activationError when it is not blank.
        when (state.optString("activation")) {
            "ready" -> return
            "approval" -> throw IllegalStateException(
                "Allow the INCY network extension in System Settings, then connect again.",
            )
            "reboot" -> throw IllegalStateException(
                "Restart macOS to finish enabling the INCY network extension.",
            )
            else -> Unit
        }
        throw IllegalStateException(
            state.optString("activationError").ifBlank {
                "Could not activate the INCY network extension."
            },
        )
    }

    fun start(request: JSONObject) {
        call("start", request)
    }

    /**
     * Polls status every 150 ms for up to 45 seconds and returns the interface name once status is
     * 3 and stats report running. Statuses 2, 4 and 5 set the startup flag, after which any 0 or 1
     * fails at once; without the flag, a 0 or 1 fails only from 2 seconds on, e.g. status 1 at 0.5
     * s keeps polling but at 2.1 s throws.
     */
    suspend fun awaitConnection(): String {
        val startedAt = TimeSource.Monotonic.markNow()
        var entersProviderStartup = false
        return withTimeoutOrNull(45_000) {
            while (true) {
                val status = call("status")
                when (status.optInt("status")) {
                    2, 4, 5 -> entersProviderStartup = true
                    3 -> {
                        val stats = call("stats")
                        if (stats.optBoolean("running")) return@withTimeoutOrNull stats.getString("interfaceName")
                    }
                    0, 1 -> {
                        if (entersProviderStartup || startedAt.elapsedNow().inWholeMilliseconds >= 2_000) {
                            // A failing diagnostics call is swallowed so the startup error below
                            // is still thrown, with a default message.
                            val error = runCatching {
                                call("diagnostics").optString("lastError")
                            }.getOrDefault("")
                            throw IllegalStateException(
                                error.ifBlank { "macOS stopped the INCY tunnel during startup." },
                            )
                        }
                    }
                }
                delay(150)
            }
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        } ?: throw IllegalStateException("The INCY network extension did not finish connecting.")
    }

    // A bridge that was never loaded means no tunnel was started from this process.
    fun isConnected(): Boolean =
        bridgeDelegate.isInitialized() &&
            runCatching { call("status").optInt("status") in 2..4 }.getOrDefault(false)

    /**
     * Blocks the calling thread with Thread.sleep, polling every 100 ms, and throws if the status
     * is still above 1 after 10 seconds. It returns early when the bridge was never loaded, so
     * stopping never loads the dylib.
     */
    fun stop() {
        if (!bridgeDelegate.isInitialized()) return
        call("stop")
        val startedAt = TimeSource.Monotonic.markNow()
        // Poll until the reported status drops to disconnected or lower.
        while (call("status").getInt("status") > 1) {
            if (startedAt.elapsedNow().inWholeMilliseconds >= 10_000) {
                throw IllegalStateException("macOS has not finished disconnecting the INCY tunnel.")
            }
            Thread.sleep(100)
        }
    }

    /**
     * Unlike isConnected, this loads the bridge if needed. Any exception yields null, as does a
     * reply without counters; otherwise StatsParser gets the counters as JSON text together with
     * the inbound tags.
     */
    fun traffic(inboundTags: Set<String>): Pair<Long, Long>? =
        runCatching {
            call("query-stats").opt("counters")?.let {
                StatsParser.parse(it.toString(), inboundTags)
            }
        }.getOrNull()

    fun refresh() {
        call("refresh")
    }

    private fun call(operation: String, request: JSONObject = JSONObject()): JSONObject {
        val pointer = bridge.incy_ne_call(operation, request.toString())
            ?: throw IllegalStateException("The INCY network extension bridge did not respond.")
        // The reply is memory the bridge allocated, so it is released through incy_ne_free in
        // finally even when parsing throws.
        val response = try {
            JSONObject(pointer.getString(0, "UTF-8"))
        } finally {
            bridge.incy_ne_free(pointer)
        }
        // The error text is cut to 500 characters before it becomes the exception message.
        if (response.has("error")) throw IllegalStateException(response.optString("error").take(500))
        return response
    }
}
