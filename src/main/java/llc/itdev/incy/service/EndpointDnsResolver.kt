/*
 * Prepares a server endpoint before TUN startup and resolves its host name only when a supported
 * VPN route exists. Otherwise the raw endpoint is returned unchanged. Lookups run on a small pool
 * of daemon threads with no task queue, and each lookup's wait is capped at five seconds. A
 * timeout or a full pool is reported as IllegalStateException.
 */
package llc.itdev.incy.service

import java.net.InetAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object EndpointDnsResolver {
    /**
     * With zero core threads and a 30-second keep-alive, idle workers exit. The SynchronousQueue
     * hands each task straight to a thread, so a third lookup is refused while two are busy rather
     * than queued.
     */
    private val executor = ThreadPoolExecutor(
        0,
        2,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        ::newDaemonThread
    )

    /**
     * The resolve parameter lets callers substitute their own resolver; the default bounds the
     * wait.
     */
    fun lookupEndpoint(
        rawEndpoint: String,
        magicDnsSuffix: String?,
        hasSupportedVpnRoute: Boolean,
        resolve: (String) -> List<InetAddress> = ::resolveBounded
    ): ServerAddressPreparer.Prepared {
        // Without a supported VPN route the endpoint is passed through unresolved
        if (!hasSupportedVpnRoute) {
            return ServerAddressPreparer.Prepared(rawEndpoint, null, false)
        }
        return ServerAddressPreparer.prepare(
            rawEndpoint,
            magicDnsSuffix,
            resolve
        )
    }

    private fun resolveBounded(host: String): List<InetAddress> {
        val future = try {
            executor.submit<List<InetAddress>> { lookupAddresses(host) }
        } catch (e: RejectedExecutionException) {
            // This is reached when both workers are still busy, for example with earlier lookups
            // that outlived their timeout.
            throw IllegalStateException(
                "Previous endpoint DNS lookups are still pending; try again shortly",
                e
            )
        }
        return try {
            future.get(LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            throw IllegalStateException(
                "Server DNS lookup timed out before TUN startup",
                e
            )
        } catch (e: ExecutionException) {
            // Rethrows the lookup's own exception, such as UnknownHostException, directly; a cause
            // that is not an Exception keeps the ExecutionException wrapper.
            throw e.cause as? Exception ?: e
        } finally {
            // Interrupts a lookup that is still running after a timeout; it has no effect once the
            // future has completed.
            future.cancel(true)
        }
    }

    private fun newDaemonThread(runnable: Runnable): Thread {
        return Thread(runnable, "windows-endpoint-dns").apply {
            // Daemon threads keep a stuck lookup from holding the JVM open.
            isDaemon = true
        }
    }

    private fun lookupAddresses(host: String): List<InetAddress> {
        return InetAddress.getAllByName(host).toList()
    }

    private const val LOOKUP_TIMEOUT_SECONDS = 5L
}
