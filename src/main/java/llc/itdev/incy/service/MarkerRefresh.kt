/*
 * Resolves the existing session, then fetches one device document per target hash, four at a time,
 * and collects refresh markers that parse. When the stored subscription domain matches the session
 * user, its hash joins the targets, and its document also updates subscription state.
 * Authentication failures yield an empty map. Cancellation is rethrown, and fetch errors
 * propagate.
 */
package llc.itdev.incy.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import llc.itdev.incy.domain.model.HostHashUtils

/**
 * Forced-refresh polling. One authenticated read per hash-domain, in parallel
 * batches of 4; returns each domain hash that carries a refresh marker
 * mapped to the marker instant.
 */
internal class MarkerRefresh(
    private val domains: Set<String>,
    private val manager: PremiumManager,
) {
    suspend fun run(): Map<String, String> {
        if (domains.isEmpty()) return emptyMap()
        val sessionUserId = try {
            manager.resolveSessionFor(allowJsBoot = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("PremiumManager", "Refresh marker authentication deferred: ${e.javaClass.simpleName}")
            return emptyMap()
        } ?: return emptyMap()
        val sessionSecret = manager.getSessionSecret() ?: return emptyMap()
        // One salt serves every target, so each document id varies only with the hash.
        val hardwareSalt = manager.hashDomain(manager.getHardwareId())
        val activeDomain = manager.getSubscriptionDomainHash()
            ?.takeIf { manager.getSubscriptionDomain() == sessionUserId }
        // Set union drops the active hash if it was already requested.
        val targets = if (activeDomain != null) domains + activeDomain else domains
        val found = mutableMapOf<String, String>()
        // Batches run one after another, and the fetches within a batch run concurrently. For
        // example, 9 targets run as batches of 4, 4 and 1.
        targets.chunked(4).forEach { batch ->
            coroutineScopeAwait(batch) { userId ->
                val docId = manager.deriveDocumentId(hardwareSalt, userId)
                userId to manager.fetchDeviceDocumentFor(docId, sessionSecret)
            }.forEach { (userId, doc) ->
                if (doc == null) return@forEach
                // Manager state is checked again after the fetch, so a subscription domain that
                // changed while waiting is not overwritten.
                if (userId == activeDomain &&
                    manager.getSubscriptionDomainHash() == activeDomain &&
                    manager.getSubscriptionDomain() == sessionUserId
                ) {
                    manager.applySubscriptionStateFor(
                        doc, sessionSecret, manager.deriveDocumentId(hardwareSalt, userId))
                }
                // A marker is recorded only for a requested hash whose document names that same
                // hash. A marker that does not parse is skipped.
                if (userId in domains &&
                    (doc["subscriptionDomainHash"] as? JsonPrimitive)?.contentOrNull == userId
                ) {
                    HostHashUtils.parseInstant(
                        (doc["subscriptionForceRefreshAt"] as? JsonPrimitive)?.contentOrNull
                    )?.let { marker -> found[userId] = marker.toString() }
                }
            }
        }
        return found
    }

    private suspend fun <T, R> coroutineScopeAwait(
        inputs: List<T>,
        op: suspend (T) -> R,
    ): List<R> = coroutineScope {
        // Inside coroutineScope, a failure in any op cancels its siblings and escapes run.
        inputs.map { input -> async { op(input) } }.awaitAll()
    }
}
