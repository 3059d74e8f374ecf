package llc.itdev.incy.data.subscription

import java.util.Locale
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionMetadata
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.util.DeviceId
import llc.itdev.incy.util.DeviceInfo
import llc.itdev.incy.util.DomainNames
import llc.itdev.incy.util.HostReplacer
import llc.itdev.incy.util.UrlHelper

import okhttp3.Request
import okhttp3.Response

class SubscriptionFetcher {

    data class SubscriptionResult(
        val servers: List<ServerConfig>,
        val metadata: SubscriptionMetadata,
        val autoroutingProfile: RoutingProfile?,
        val hasAutoroutingDirective: Boolean,
        val muxDisabled: Boolean = false,
        val fragmentDisabled: Boolean = false,
    )

    suspend fun fetch(
        subscription: Subscription,
        useNativeClient: Boolean = true,
        customUserAgent: String? = null,
    ): Result<SubscriptionResult> {
        return try {
            // Describes this client in the request headers
            val clientInfo = DeviceInfo(
                DeviceId.hwid,
                System.getProperty("os.name") ?: "Linux",
                System.getProperty("os.version") ?: "unknown",
                System.getProperty("os.arch") ?: "unknown",
                "3.9.5",
            )
            // An empty custom agent counts as absent, so the built agent is used.
            val userAgent = customUserAgent?.takeIf { it.isNotEmpty() }
                ?: clientInfo.buildUserAgent()
            // The install id is sent only with the native client; the subscription's own hwid wins
            // over the device one.
            val installId = if (useNativeClient) subscription.hwid ?: DeviceId.hwid else null

            // The primary URL always comes first; fallback hosts the replacer cannot apply (null)
            // are skipped, and their order is kept.
            val urls = buildList {
                add(subscription.baseUrl)
                subscription.fallbackHosts.forEach { host ->
                    HostReplacer.replaceHost(subscription.baseUrl, host)?.let { add(it) }
                }
            }

            // Placeholder error for the case where the URL list is empty; otherwise each failed
            // attempt overwrites it, so the failure returned is always from the last host tried.
            var lastError: SubscriptionException = SubscriptionException.networkError("no attempt")
            var result: Pair<Response, String>? = null

            for ((attempt, url) in urls.withIndex()) {
                // Checked before each host, so a cancelled caller does not start another request
                // after a slow failure.
                coroutineContext.ensureActive()
                try {
                    val requestBuilder = Request.Builder()
                        .url(UrlHelper.toAsciiUrl(url))
                        .header("User-Agent", userAgent)
                        .header("Accept", "*/*")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .header("x-app-version", clientInfo.appVersion)
                        .header("x-device-locale", Locale.getDefault().toString())
                        .header("x-client", "INCY")
                    DeviceHeaders.addDeviceHeaders(requestBuilder, installId, clientInfo.osName, clientInfo.osVersion, clientInfo.platform)
                    val request = requestBuilder.build()

                    val resp = getShortTimeoutClient().newCall(request).execute()
                    val body = resp.use {
                        val isGzip = it.networkResponse?.header("Content-Encoding")?.equals("gzip", ignoreCase = true) == true
                        AppLogger.debug("SubService", "Response: ${it.code} (host #$attempt, gzip=${isGzip})")
                        // A success with no body becomes an empty string and ends the loop; the
                        // empty-content check further down then reports it as invalid content, not
                        // as a network error.
                        if (it.isSuccessful) it.body?.string() ?: "" else null
                    }
                    if (body != null) {
                        if (attempt > 0) AppLogger.debug("SubService", "primary failed, fallback #$attempt ok")
                        // The response is already closed by use, so later code reads only its
                        // headers and request, never the body again.
                        result = resp to body
                        break
                    }
                    lastError = SubscriptionException.HttpStatusException(resp.code)
                    // 404 and 410 stop the loop at once, so fallback hosts are not tried; any
                    // other non-success status moves on to the next host.
                    if (resp.code == 404 || resp.code == 410) break
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.debug("SubService", "Fetch attempt #$attempt failed: ${e.message}")
                    lastError = SubscriptionException.networkError(e.message ?: "network error")
                }
            }

            val (response, content) = result ?: return Result.failure(lastError)

            // Headers with repeated names keep a single value per name here.
            val headersMap = response.headers.names().associateWith { response.headers[it] ?: "" }
            var metadata = SubscriptionMetadata.parse(headersMap)

            if (content.isEmpty()) {
                return Result.failure(SubscriptionException.InvalidContentException("Empty response body"))
            }

            val body = normalizeSubscriptionInput(content)
            val extracted = extractBody(body)

            val autoroutingHeader = response.header("autorouting") ?: response.header("Autorouting")
            val routingHeader = response.header("routing") ?: response.header("Routing")
            AppLogger.debug(
                "SubService",
                "Headers — autorouting: ${autoroutingHeader?.take(120) ?: "absent"}, " +
                    "routing: ${routingHeader?.take(120) ?: "absent"}",
            )
            if (extracted.autoroutingSourceURL != null) {
                AppLogger.debug("SubService", "Body autorouting URL: ${extracted.autoroutingSourceURL}")
            }

            // Routing precedence: autorouting header, then the body's autorouting URL, then the
            // routing header, then a profile embedded in the body. The first non-null result wins.
            var routing = parseAutoroutingHeaderAsync(response)
            if (routing != null) AppLogger.info("SubService", "Routing from autorouting header: '${routing.name}'")
            if (routing == null && extracted.autoroutingSourceURL != null) {
                val profileCandidate = resolveRoutingLinkAsync(extracted.autoroutingSourceURL)
                if (profileCandidate != null) {
                    AppLogger.info("SubService", "body autorouting profile loaded from ${extracted.autoroutingSourceURL}")
                    routing = profileCandidate.copy(
                        sourceURL = extracted.autoroutingSourceURL,
                        updateInterval = if (profileCandidate.updateInterval == 3600L) 86400L else profileCandidate.updateInterval,
                    )
                }
            }
            if (routing == null) {
                routing = parseRoutingHeader(response)
                if (routing != null) AppLogger.info("SubService", "Routing from routing header: '${routing.name}'")
            }
            if (routing == null) {
                routing = extracted.routingProfile
                if (routing != null) AppLogger.info("SubService", "Routing from body: '${routing.name}'")
            }
            if (routing == null) AppLogger.debug("SubService", "No routing profile found in response")

            // Header metadata always takes precedence; body values only fill fields the headers
            // left null.
            if (metadata.announce == null && extracted.announce != null) {
                metadata = metadata.copy(announce = extracted.announce)
            }
            if (metadata.profileName == null && extracted.profileTitle != null) {
                // The body description is used only together with the body title, and only if the
                // headers gave no description.
                metadata = metadata.copy(
                    profileName = extracted.profileTitle,
                    profileDescription = metadata.profileDescription ?: extracted.profileDescription,
                )
            }
            if (metadata.supportURL == null && extracted.supportURL != null) {
                metadata = metadata.copy(supportURL = extracted.supportURL)
            }
            if (metadata.webPageURL == null && extracted.webPageURL != null) {
                metadata = metadata.copy(webPageURL = extracted.webPageURL)
            }
            if (metadata.announceURL == null && extracted.announceURL != null) {
                metadata = metadata.copy(announceURL = extracted.announceURL)
            }
            // This copy has no non-null guard, so a null from the body simply stays null.
            if (metadata.routingGeoUpdateIntervalHours == null) {
                metadata = metadata.copy(routingGeoUpdateIntervalHours = extracted.routingGeoUpdateIntervalHours)
            }
            if (metadata.updateInterval == null && extracted.updateInterval != null) {
                metadata = metadata.copy(updateInterval = extracted.updateInterval)
            }

            // A response that yields no servers is a failure, even if it carried metadata or
            // routing.
            val servers = parseServers(extracted.cleanContent, subscription.id)
            if (servers.isEmpty()) {
                return Result.failure(SubscriptionException.NoConfigException())
            }

            val resolver = DomainResolver(DomainNames.decodeFirst())
            val resolvedBody = resolver.resolveAndCache(
                subscriptionId = subscription.url,
                responseUrl = response.request.url.toString(),
                newUrlHeader = response.header("new-url"),
                newDomainHeader = response.header("new-domain"),
            )
            metadata = metadata.copy(resolvedBody = resolvedBody)

            Result.success(
                SubscriptionResult(
                    servers = servers,
                    metadata = metadata,
                    autoroutingProfile = routing,
                    hasAutoroutingDirective = routing == null && hasRoutingHeader(response),
                    muxDisabled = isFeatureDisabled(response, "mux"),
                    fragmentDisabled = isFeatureDisabled(response, "noises"),
                ),
            )
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown here too so cancellation from the parsing and resolving steps is not logged
            // or wrapped as an error.
            throw e
        } catch (e: SubscriptionException) {
            AppLogger.error("SubService", "Subscription error: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            AppLogger.errorWithCause("SubService", "Network error: ${e.message}", e)
            Result.failure(SubscriptionException.networkError(e.message ?: "Unknown error"))
        }
    }
}
