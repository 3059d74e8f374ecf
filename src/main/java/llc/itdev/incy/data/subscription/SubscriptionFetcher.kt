/*
 * Downloads a VPN subscription over HTTP, trying each fallback host in turn, and turns the reply
 * into server configs, merged metadata and an optional routing profile. The body first goes
 * through normalizeSubscriptionInput, which may base64-decode it. extractBody then strips
 * directive and deep-link lines, and parseServers parses what remains. Response headers are read
 * by the parse and feature helpers, and autorouting source URLs are downloaded through
 * resolveRoutingLink. The two lazily built OkHttp clients are the only state the calls share.
 */
package llc.itdev.incy.data.subscription

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionMetadata
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.util.HttpDownloader
import llc.itdev.incy.util.UrlHelper
import llc.itdev.incy.util.DomainNames
import llc.itdev.incy.util.EncodedStrings
import llc.itdev.incy.util.DeviceInfo
import llc.itdev.incy.util.DeviceId

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches and parses VPN subscription content.
 *
 * Supports multiple subscription formats:
 * - **JSON** – config lists parsed by [ConfigParser]
 * - **WireGuard / AmneziaWG** – raw multi-line config blocks
 * - **Share links** – one server link per line
 * - **Standard and URL-safe base64** – base64-encoded subscription lists
 * - **base64 / gzip prefixed payloads** – decoded in body directives
 *
 * Response headers and body directives provide metadata, routing profiles
 * and autorouting sources.
 */
class SubscriptionFetcher {

    // Short timeouts for subscription requests, a 90-second call timeout for autorouting sources.
    private val shortTimeoutClient: OkHttpClient by lazy { buildShortTimeoutClient() }
    /**
     * Built on first use from HttpDownloader.httpClient, so it keeps that client's settings and
     * only replaces the call timeout; it is used only by fetchBody.
     */
    private val longTimeoutClient: OkHttpClient by lazy { buildLongTimeoutClient() }

    /**
     * hasAutoroutingDirective is set from hasRoutingHeader, so it is true only when a routing
     * header switches routing off; fragmentDisabled is taken from the "noises" header.
     */
    data class SubscriptionResult(
        val servers: List<VLESSConfig>,
        val metadata: SubscriptionMetadata,
        val autoroutingProfile: RoutingProfile?,
        val hasAutoroutingDirective: Boolean,
        val muxDisabled: Boolean = false,
        val fragmentDisabled: Boolean = false,
    )


    /**
     * Fetch and parse a subscription URL, returning servers, metadata and an optional routing profile.
     *
     * The network request is executed on [Dispatchers.IO]. If the decoded body contains
     * exactly one server configuration, [fetchCleanUrl] controls whether to strip
     * fragment, query parameters and trailing `/info` path segments to produce a clean URL
     * for the server name.
     */
    suspend fun fetchSubscription(
        subscription: Subscription,
        userAgent: String,
        fetchCleanUrl: Boolean
    ): Result<SubscriptionResult> = withContext(Dispatchers.IO) {
        /**
         * runCatching turns any thrown error, including the non-2xx IOException below, into a
         * failed Result instead of letting it escape.
         */
        runCatching {
            val response: Response = run {
                val request = Request.Builder()
                    .url(subscription.url)
                    .header("User-Agent", userAgent.ifEmpty { "INCY/1.0 (Desktop)" })
                    .build()
                // Blocking execute is fine here because the whole block runs on Dispatchers.IO.
                val resp = shortTimeoutClient.newCall(request).execute()
                // Only 2xx counts; other statuses fail the whole fetch, since this path has no
                // fallback hosts.
                if (!resp.isSuccessful) {
                    throw IOException("Unexpected code ${resp.code}")
                }
                resp
            }
            // Header metadata is the base; body directives below override it field by field.
            val metadata = response.headers.toMetadata()
            val routingDisabled = hasRoutingHeader(response)
            val autoroutingProfile = parseAutoroutingHeader(response)
            val muxDisabled = isFeatureDisabled(response, "mux")
            val noisesDisabled = isFeatureDisabled(response, "noises")

            // A missing body is treated as an empty string rather than an error.
            val rawBody = response.body?.string().orEmpty()
            val normalizedBody = normalizeSubscriptionInput(rawBody)
            val extract = extractBody(normalizedBody)

            val routingHeaderProfile = parseRoutingHeader(response)
            // A routing profile from the body wins over one from the routing header.
            val push = extract.routingProfile ?: routingHeaderProfile
            // Precedence: a body or routing-header profile, stamped with the body's autorouting
            // URL (null if none); else the autorouting header profile; else, when only a body
            // autorouting URL exists, a bare profile named after the subscription that holds just
            // that source URL.
            val finalRouting = push?.copy(sourceUrl = extract.autoroutingSourceURL) ?: autoroutingProfile ?: run {
                if (extract.autoroutingSourceURL != null) {
                    RoutingProfile(name = subscription.displayName, sourceUrl = extract.autoroutingSourceURL)
                } else null
            }

            // Build final metadata merging headers + body directives
            val finalMetadata = metadata.copy(
                profileName = extract.profileTitle ?: metadata.profileName,
                profileDescription = extract.profileDescription ?: metadata.profileDescription,
                supportURL = extract.supportURL ?: metadata.supportURL,
                webPageURL = extract.webPageURL ?: metadata.webPageURL,
                announceURL = extract.announceURL ?: metadata.announceURL,
                announce = extract.announce ?: metadata.announce,
                updateInterval = extract.updateInterval ?: metadata.updateInterval,
                routingGeoUpdateIntervalHours = extract.routingGeoUpdateIntervalHours ?: metadata.routingGeoUpdateIntervalHours
            )

            // Unlike fetch, an empty server list is not an error on this path.
            val servers = parseServers(extract.cleanContent, subscription.id)
            val cleanUrl: String? = if (servers.size == 1 && fetchCleanUrl) {
                subscription.url
                    .substringBefore("#")
                    .substringBefore("?")
                    .substringBefore("/info")
            } else null

            // With cleanUrl null, each server keeps its own originalUrl.
            val finalServers = servers.map { server ->
                server.copy(originalUrl = cleanUrl ?: server.originalUrl)
            }

            SubscriptionResult(
                servers = finalServers,
                metadata = finalMetadata,
                autoroutingProfile = finalRouting,
                hasAutoroutingDirective = routingDisabled,
                muxDisabled = muxDisabled,
                fragmentDisabled = noisesDisabled
            )
        }
    }

    /**
     * The main fetch path, with fallback hosts, device headers and stricter validation. It fails
     * with InvalidContentException on an empty body and with NoConfigException when no server
     * parses. Unlike fetchSubscription, header metadata wins here and body directives only fill
     * its gaps. Routing is also resolved in a different order.
     */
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
            // A blank custom user agent is ignored in the same way as null.
            val userAgent = customUserAgent?.takeIf { it.isNotEmpty() }
                ?: clientInfo.buildUserAgent()
            // The install id is sent only for the native client, preferring the subscription's own
            // hwid over the device one; otherwise null goes to addDeviceHeaders.
            val installId = if (useNativeClient) subscription.hwid ?: DeviceId.hwid else null

            // The primary URL comes first, then one URL per fallback host; hosts for which
            // replaceHost returns null are dropped. The list holds at least the base URL.
            val urls = buildList {
                add(subscription.baseUrl)
                subscription.fallbackHosts.forEach { host ->
                    UrlHelper.replaceHost(subscription.baseUrl, host)?.let { add(it) }
                }
            }

            // Placeholder error that is replaced by the first failed attempt.
            var lastError: SubscriptionException = SubscriptionException.networkError("no attempt")
            var result: Pair<Response, String>? = null

            for ((attempt, url) in urls.withIndex()) {
                // Checks for cancellation before each host, so a cancelled caller stops between
                // attempts.
                coroutineContext.ensureActive()
                try {
                    // The URL is converted to its ASCII form first, so internationalised host
                    // names can be requested.
                    val requestBuilder = Request.Builder()
                        .url(DomainNames.toAsciiUrl(url))
                        .header("User-Agent", userAgent)
                        .header("Accept", "*/*")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .header("x-app-version", clientInfo.appVersion)
                        .header("x-device-locale", Locale.getDefault().toString())
                        .header("x-client", "INCY")
                    DeviceHeaders.addDeviceHeaders(requestBuilder, installId, clientInfo.osName, clientInfo.osVersion, clientInfo.platform)
                    val request = requestBuilder.build()

                    val resp = shortTimeoutClient.newCall(request).execute()
                    // use closes the response once the body is read; later code reads only its
                    // headers and request, which OkHttp keeps after closing.
                    val body = resp.use {
                        // The gzip flag only goes into the log line; OkHttp has already unpacked
                        // the body.
                        val isGzip = it.networkResponse?.header("Content-Encoding")?.equals("gzip", ignoreCase = true) == true
                        AppLogger.debug("SubService", "Response: ${it.code} (host #$attempt, gzip=${isGzip})")
                        // null marks a non-2xx reply; a 2xx with no body becomes an empty string
                        // and is rejected later as an empty response.
                        if (it.isSuccessful) it.body?.string() ?: "" else null
                    }
                    // The first successful host ends the loop; later hosts are not tried.
                    if (body != null) {
                        if (attempt > 0) AppLogger.debug("SubService", "primary failed, fallback #$attempt ok")
                        result = resp to body
                        break
                    }
                    lastError = SubscriptionException.HttpStatusException(resp.code)
                    // 404 and 410 stop the fallback loop, so other hosts are not asked after the
                    // primary reports the subscription missing or gone.
                    if (resp.code == 404 || resp.code == 410) break
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.debug("SubService", "Fetch attempt #$attempt failed: ${e.message}")
                    // Network failures are recorded and the loop moves on to the next host.
                    lastError = SubscriptionException.networkError(e.message ?: "network error")
                }
            }

            // If no host succeeded, the error from the last attempt is returned.
            val (response, content) = result ?: return Result.failure(lastError)

            // Turns the headers into a name-to-value map; a repeated header keeps only one value.
            val headersMap = response.headers.names().associateWith { response.headers[it] ?: "" }
            var metadata = SubscriptionMetadata.parse(headersMap)

            if (content.isEmpty()) {
                return Result.failure(SubscriptionException.InvalidContentException("Empty response body"))
            }

            // The body is normalised before directive extraction, so directives inside a
            // base64-encoded body are also seen.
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

            // Routing precedence: autorouting header, then the profile downloaded from the body's
            // autorouting URL, then the routing header, then a deep link in the body.
            var routing = parseAutoroutingHeader(response)
            if (routing != null) AppLogger.info("SubService", "Routing from autorouting header: '${routing.name}'")
            if (routing == null && extracted.autoroutingSourceURL != null) {
                val profileCandidate = resolveRoutingLink(extracted.autoroutingSourceURL)
                if (profileCandidate != null) {
                    AppLogger.info("SubService", "body autorouting profile loaded from ${extracted.autoroutingSourceURL}")
                    // The downloaded profile keeps its source URL for later refreshes, and an
                    // update interval of exactly 3600 is raised to 86400.
                    routing = profileCandidate.copy(
                        sourceUrl = extracted.autoroutingSourceURL,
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

            // Each body value is used only when the headers gave no value for that field.
            if (metadata.announce == null && extracted.announce != null) {
                metadata = metadata.copy(announce = extracted.announce)
            }
            // A body description is used only together with a body title, and only when headers
            // set none.
            if (metadata.profileName == null && extracted.profileTitle != null) {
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
            // Copied even when the body value is null, which leaves the field null.
            if (metadata.routingGeoUpdateIntervalHours == null) {
                metadata = metadata.copy(routingGeoUpdateIntervalHours = extracted.routingGeoUpdateIntervalHours)
            }
            if (metadata.updateInterval == null && extracted.updateInterval != null) {
                metadata = metadata.copy(updateInterval = extracted.updateInterval)
            }

            // Servers are parsed from the body with its directive lines removed.
            val servers = parseServers(extracted.cleanContent, subscription.id)
            if (servers.isEmpty()) {
                return Result.failure(SubscriptionException.NoConfigException())
            }

            val resolver = DomainResolver(EncodedStrings.instance.decodeFirst())
            // The result is stored below as verifiedReplacementUrl; the new-url and new-domain
            // headers may be null.
            val resolvedBody = resolver.resolveAndCache(
                subscriptionId = subscription.url,
                responseUrl = response.request.url.toString(),
                newUrlHeader = response.header("new-url"),
                newDomainHeader = response.header("new-domain"),
            )
            metadata = metadata.copy(verifiedReplacementUrl = resolvedBody)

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
            // Cancellation is rethrown here as well, so it reaches the caller as cancellation and
            // not as a failed Result.
            throw e
        } catch (e: SubscriptionException) {
            AppLogger.error("SubService", "Subscription error: ${e.message}")
            // Subscription errors thrown inside the try are passed through unchanged, while all
            // other exceptions are wrapped as network errors.
            Result.failure(e)
        } catch (e: Exception) {
            AppLogger.errorWithCause("SubService", "Network error: ${e.message}", e)
            Result.failure(SubscriptionException.networkError(e.message ?: "Unknown error"))
        }
    }

    // ── Autorouting header ───────────────────────────────────────────────

    private suspend fun parseAutoroutingHeader(response: Response): RoutingProfile? {
        // Reads the autorouting header and turns it into a profile. It takes one of two routes: a
        // deep link whose target is an http(s) URL is downloaded, and any other target is decoded
        // as a share-link payload. Returns null when the header is absent, has no marker or cannot
        // be resolved.
        val header = response.header("autorouting") ?: response.header("Autorouting") ?: return null
        // Markers are matched on a lowercased copy, but targets are cut from the original header,
        // so case in URLs and payloads is kept.
        val headerLower = header.lowercase(Locale.ROOT)

        // Subscription-mode marker: incy://autorouting/onadd/URL or /add/URL
        for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
            val idx = headerLower.indexOf(marker)
            if (idx < 0) continue
            var target = header.substring(idx + marker.length).trim()
            if (target.endsWith("/")) target = target.dropLast(1)
            val targetLower = target.lowercase(Locale.ROOT)
            // Only treat as a URL if it looks like one; otherwise fall through to
            // the deep-link decoder (base64-encoded routing profile).
            if (!targetLower.startsWith("http://") && !targetLower.startsWith("https://")) continue
            // A failed download returns null at once, without trying the share-link decoding
            // below.
            val fetched = resolveRoutingLink(target) ?: return null
            AppLogger.info("SubService", "autorouting header profile loaded from $target")
            return fetched.copy(
                sourceUrl = target,
                updateInterval = if (fetched.updateInterval == 3600L) 86400L else fetched.updateInterval
            )
        }

        // Direct deep-link fallback (autorouting header with full base64 profile)
        val headerLowerAgain = header.lowercase(Locale.ROOT)
        // Reached only when no marker target was an http(s) URL; the first marker found decides
        // the result, even if decoding yields null.
        for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
            val idx = headerLowerAgain.indexOf(marker)
            if (idx < 0) continue
            var target = header.substring(idx + marker.length).trim()
            if (target.endsWith("/")) target = target.dropLast(1)
            val parsed = RoutingProfile.decodeShareLink(target)
            if (parsed != null) {
                AppLogger.info("SubService", "autorouting header base64 profile '${parsed.name}'")
            }
            return parsed
        }
        return null
    }

    /**
     * Fetch an autorouting source and parse its body into a [RoutingProfile],
     * stamping [RoutingProfile.sourceLastUpdated].
     */
    private suspend fun resolveRoutingLink(link: String): RoutingProfile? {
        // Checks for cancellation before starting the blocking download.
        currentCoroutineContext().ensureActive()
        try {
            // runInterruptible runs the blocking fetch so that coroutine cancellation interrupts
            // the thread.
            val body = runInterruptible {
                fetchBody(link)
            }
            val trimmedBody = body.trim()
            if (trimmedBody.isEmpty()) return null
            // If the source returned a deep-link itself (e.g. incy://...), peel off the
            // marker and parse the inner payload. Otherwise parse the whole body.
            var resolvedBody = trimmedBody
            val lowerTrimmed = trimmedBody.lowercase(Locale.ROOT)
            // Only bodies that start with one of the two recognised deep-link schemes are
            // unwrapped; other bodies are parsed as a whole.
            if (lowerTrimmed.startsWith("incy://") || lowerTrimmed.startsWith("happ://")) {
                for (marker in listOf("://routing/onadd/", "://routing/add/", "://onadd/", "://routing/")) {
                    val idx = resolvedBody.lowercase(Locale.ROOT).indexOf(marker)
                    if (idx >= 0) {
                        val target = resolvedBody.substring(idx + marker.length).trim()
                        if (target.isNotEmpty()) {
                            resolvedBody = target
                            break
                        }
                    }
                }
            }
            // JSON is tried first, then share-link decoding; each successful profile is stamped
            // with the current time.
            val parsed = RoutingProfile.parseJson(resolvedBody) ?: RoutingProfile.decodeShareLink(resolvedBody)
            return parsed?.copy(sourceLastUpdated = System.currentTimeMillis())
        } catch (e: CancellationException) {
            // This type is the one coroutine cancellation uses, so cancellation propagates instead
            // of counting as an unavailable source.
            throw e
        } catch (e: Exception) {
            // Optional source: failures are logged and yield no profile
            AppLogger.warn("SubService", "Autorouting source unavailable: ${e.javaClass.simpleName}")
            return null
        }
    }

    /**
     * Fetch a remote autorouting source body with the 90-second call-timeout client.
     */
    private fun fetchBody(link: String): String {
        // The fixed user agent is used here regardless of the subscription's user agent.
        return HttpDownloader.fetchText(
            url = link,
            userAgent = "INCY/1.0 (Desktop)",
            client = longTimeoutClient
        )
    }

    /** Data class holding all directives extracted from the subscription body. */
    private data class BodyExtractResult(
        val cleanContent: String,
        val routingProfile: RoutingProfile?,
        val announce: String?,
        val autoroutingSourceURL: String?,
        val profileTitle: String?,
        val profileDescription: String?,
        val supportURL: String?,
        val webPageURL: String?,
        val announceURL: String?,
        val routingGeoUpdateIntervalHours: Long?,
        val updateInterval: Long?
    )

    /**
     * Stateless helpers shared by both fetch paths.
     */
    companion object {
        // ── Helpers ───────────────────────────────────────────────────────

        private fun buildShortTimeoutClient(): OkHttpClient {
            // Each connect, read and write phase may take up to 15 seconds, and the whole call,
            // including redirects, is capped at 30.
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * Derived from HttpDownloader.httpClient, so the 90-second call cap is the only override.
         */
        private fun buildLongTimeoutClient(): OkHttpClient {
            return HttpDownloader.httpClient.newBuilder()
                .callTimeout(90, TimeUnit.SECONDS)
                .build()
        }

        // ── Base64 helpers ────────────────────────────────────────────────

        private fun String.decodeBase64(): String? {
            // Returns null for empty input, for undecodable input and for decoded text with
            // control characters other than newline, carriage return and tab. That null tells
            // callers the input was not a base64 payload.
            if (isEmpty()) return null
            return try {
                val decoded = Base64.getDecoder().decode(this)
                String(decoded, Charsets.UTF_8).let {
                    // A standard decode that yields control characters returns null here without
                    // trying the URL-safe form.
                    if (it.any { c -> c < ' ' && c != '\n' && c != '\r' && c != '\t' }) null else it
                }
            } catch (e: Exception) {
                // Try URL-safe base64
                try {
                    // The URL-safe alphabet is mapped back to the standard one and padding is
                    // added.
                    val urlDecoded = Base64.getDecoder()
                        .decode(replace("-", "+").replace("_", "/").let {
                            // Example: a 10-character string gets (4 - 2) % 4 = 2 '=' signs; a
                            // 12-character one gets none.
                            val padding = (4 - it.length % 4) % 4
                            it + "=".repeat(padding)
                        })
                    String(urlDecoded, Charsets.UTF_8).let {
                        if (it.any { c -> c < ' ' && c != '\n' && c != '\r' && c != '\t' }) null else it
                    }
                } catch (e2: Exception) {
                    null
                }
            }
        }

        /**
         * Decode transport prefixed payloads:
         * `base64:<payload>`, `gzip:<payload>`, `base64:gzip:<payload>` and `gzip:base64:<payload>`.
         */
        private fun decodePayload(input: String): String {
            // Prefixes are matched case-insensitively. Both combined prefixes are 12 characters
            // long and are handled the same way: base64-decode, then gunzip.
            val lower = input.lowercase(Locale.ROOT)
            var rawPayload: String
            var isGzip: Boolean
            var isBase64: Boolean
            when {
                lower.startsWith("base64:gzip:") -> {
                    rawPayload = input.substring(12)
                    isGzip = true
                    isBase64 = true
                }
                lower.startsWith("gzip:base64:") -> {
                    rawPayload = input.substring(12)
                    isGzip = true
                    isBase64 = true
                }
                lower.startsWith("base64:") -> {
                    rawPayload = input.substring(7)
                    isGzip = false
                    isBase64 = true
                }
                lower.startsWith("gzip:") -> {
                    rawPayload = input.substring(5)
                    isGzip = true
                    isBase64 = false
                }
                else -> return input
            }

            return try {
                val raw = if (isBase64) {
                    Base64.getDecoder().decode(rawPayload)
                } else {
                    // Without base64, ISO-8859-1 maps each character back to one byte for the gzip
                    // reader.
                    rawPayload.toByteArray(Charsets.ISO_8859_1)
                }
                
                val decompressed = if (isGzip) {
                    val bais = ByteArrayInputStream(raw)
                    GZIPInputStream(bais).use { it.readBytes() }
                } else {
                    raw
                }
                // The decoded text is read as UTF-8 and trimmed.
                String(decompressed, Charsets.UTF_8).trim()
            } catch (e: Exception) {
                // Any decoding or decompression error returns the input unchanged, prefix
                // included.
                input
            }
        }

        /** True when the value switches routing off (`off` or a `://routing/off` link). */
        private fun isRoutingOff(input: String): Boolean {
            val lower = input.lowercase(Locale.ROOT)
            return lower == "off" || lower.endsWith("://routing/off") || lower.endsWith("://routing/off/")
        }
    }

    /**
     * Normalize subscription input: if it looks like base64 (not a VLESS/VMess/etc
     * deep-link), try to decode it. If decoded result looks valid, use the decoded
     * value; otherwise keep the original.
     */
    private fun normalizeSubscriptionInput(input: String): String {
        // Decides whether the whole body is base64 and decodes it. Bodies that start with a known
        // share-link scheme, or look like JSON, are returned untouched. The checks use the trimmed
        // text, but the original input is what is returned.
        val trimmed = input.trim()
        // Already a known scheme – pass through untouched
        val knownSchemes = listOf("vless://", "vmess://", "trojan://", "ss://", "ssr://",
            "hysteria://", "tuic://", "amneziawg://", "awg://", "vpn://")
        if (knownSchemes.any { trimmed.startsWith(it, ignoreCase = true) }) {
            return input
        }
        // Only non-JSON bodies are candidates for base64 decoding.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            // Line breaks and spaces are removed, so base64 wrapped over many lines decodes as one
            // block.
            val compact = trimmed.replace("\r", "").replace("\n", "").replace(" ", "")
            // Fall back to decoding only the base64 alphabet characters
            return compact.decodeBase64() ?: run {
                // Second try: keep only standard and URL-safe base64 characters, dropping anything
                // else such as tabs, and decode that.
                val attempted = trimmed.filter { c ->
                    (c in 'A'..'Z') || (c in 'a'..'z') || (c in '0'..'9') || 
                    c == '+' || c == '/' || c == '=' || c == '-' || c == '_'
                }
                (if (attempted.isEmpty()) null else attempted.decodeBase64()) ?: input
            }
        }
        return input
    }

    /**
     * Extract directives from a subscription body. Returns the body without the
     * recognized directive and deep-link lines, plus any incy:// autorouting / routing
     * deep-link discovered along the way, the decoded announce payload, and additional
     * server-level metadata (support URL, web page, announce URL, profile title,
     * routing geo update interval, and updateInterval).
     */
    private fun extractBody(body: String): BodyExtractResult {
        // Walks the body line by line and keeps each line that is not a directive or routing deep
        // link. When a directive repeats, its last occurrence wins. Lines starting with '#' that
        // are not recognised directives are kept, and parseServers skips them later.
        var routingProfile: RoutingProfile? = null
        var announce: String? = null
        var autoroutingSourceURL: String? = null
        var profileTitle: String? = null
        var profileDescription: String? = null
        var supportURL: String? = null
        var webPageURL: String? = null
        var announceURL: String? = null
        var routingGeoUpdateIntervalHours: Long? = null
        var updateInterval: Long? = null
        val kept = mutableListOf<String>()

        for (rawLine in body.lines()) {
            val trimmed = rawLine.trim()
            // Spaces after a leading '#' are removed, so "#  announce: x" matches as "#announce:
            // x".
            val normalized = if (trimmed.startsWith("#")) "#" + trimmed.removePrefix("#").trimStart() else trimmed
            val lower = normalized.lowercase(Locale.ROOT)
            val trimmedLower = trimmed.lowercase(Locale.ROOT)

            // Subscription-mode auto-routing: incy://autorouting/onadd/URL or
            // incy://autorouting/add/URL — stored as the autorouting source URL.
            var foundAutorouting = false
            // Uses the trimmed line rather than the normalised one; only http(s) targets are taken
            // as the autorouting source URL.
            for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                val idx = trimmedLower.indexOf(marker)
                if (idx < 0) continue
                var target = trimmed.substring(idx + marker.length).trim()
                if (target.endsWith("/")) target = target.dropLast(1)
                val targetLower = target.lowercase(Locale.ROOT)
                if (targetLower.startsWith("http://") || targetLower.startsWith("https://")) {
                    autoroutingSourceURL = target
                    foundAutorouting = true
                    break
                }
            }
            if (foundAutorouting) continue

            // Autorouting markers with non-URL targets are decoded as share-link profiles and
            // share routingProfile with routing deep links, so a later line replaces an earlier
            // one.
            if (lower.contains("://autorouting/onadd/") || lower.contains("://autorouting/add/")) {
                for (marker in listOf("://autorouting/onadd/", "://autorouting/add/")) {
                    val idx = lower.indexOf(marker)
                    if (idx >= 0) {
                        var target = normalized.substring(idx + marker.length)
                        if (target.endsWith("/")) target = target.dropLast(1)
                        // An undecodable payload sets routingProfile to null, clearing any profile
                        // from an earlier line.
                        routingProfile = RoutingProfile.decodeShareLink(target)
                        break
                    }
                }
                continue
            }
            // Routing deep links on subscription lines
            if (lower.contains("://routing/onadd/") || lower.contains("://routing/add/")) {
                for (marker in listOf("://routing/onadd/", "://routing/add/")) {
                    val idx = lower.indexOf(marker)
                    if (idx >= 0) {
                        var target = normalized.substring(idx + marker.length)
                        if (target.endsWith("/")) target = target.dropLast(1)
                        routingProfile = RoutingProfile.decodeShareLink(target)
                        break
                    }
                }
                continue
            }
            // Capture #announce: directive — decode base64/gzip payload.
            if (lower.startsWith("#announce:")) {
                // Each substring offset equals the directive prefix length, here 10 for
                // "#announce:".
                val payload = normalized.substring(10).trim()
                // The payload may carry base64 or gzip prefixes; an unprefixed payload is kept as
                // written.
                announce = decodePayload(payload)
                continue
            }
            // Capture #profile-title: directive; extra lines become the description.
            if (lower.startsWith("#profile-title:")) {
                val raw = normalized.substring(15).trim()
                val decodedRaw = decodePayload(raw)
                // Example: a decoded value "A\nB\n\nC" gives the title "A" and the description
                // "B\nC"; blank lines are dropped.
                val lines = decodedRaw.lines().map { it.trim() }.filter { it.isNotEmpty() }
                profileTitle = lines.firstOrNull()
                if (lines.size > 1) {
                    profileDescription = lines.drop(1).joinToString("\n")
                }
                continue
            }
            // Capture #support-url: directive.
            if (lower.startsWith("#support-url:")) {
                supportURL = normalized.substring(13).trim()
                continue
            }
            // Capture #profile-web-page-url: directive.
            if (lower.startsWith("#profile-web-page-url:")) {
                webPageURL = normalized.substring(22).trim()
                continue
            }
            // Capture #announce-url: directive.
            if (lower.startsWith("#announce-url:")) {
                announceURL = normalized.substring(14).trim()
                continue
            }
            // Capture #routing-geo-update-interval: directive.
            if (lower.startsWith("#routing-geo-update-interval:")) {
                val value = normalized.substringAfter(":").trim()
                val hours = value.toLongOrNull()
                // Only whole hours from 0 to 8760 are accepted; a non-number or an out-of-range
                // value resets the field to null.
                routingGeoUpdateIntervalHours = if (hours != null && hours >= 0 && hours < 8761) hours else null
                continue
            }
            // Capture #profile-update-interval: directive.
            if (lower.startsWith("#profile-update-interval:")) {
                val value = normalized.substring(25).trim()
                // Conversion and validation of the value are left to
                // SubscriptionMetadata.parseHoursToMillis.
                updateInterval = SubscriptionMetadata.parseHoursToMillis(value)
                continue
            }
            // The raw line is kept, not the trimmed one.
            kept.add(rawLine)
        }
        // Kept lines are joined with "\n", so a body with CRLF line endings loses its carriage
        // returns.
        return BodyExtractResult(
            cleanContent = kept.joinToString("\n"),
            routingProfile = routingProfile,
            announce = announce,
            autoroutingSourceURL = autoroutingSourceURL,
            profileTitle = profileTitle,
            profileDescription = profileDescription,
            supportURL = supportURL,
            webPageURL = webPageURL,
            announceURL = announceURL,
            routingGeoUpdateIntervalHours = routingGeoUpdateIntervalHours,
            updateInterval = updateInterval
        )
    }

    private fun parseRoutingHeader(response: Response): RoutingProfile? {
        // Returns null when the header is absent or switches routing off. Otherwise it decodes
        // either the payload after an onadd/add marker or the whole header value.
        val header = response.header("routing") ?: response.header("Routing") ?: return null
        val target = header.trim()
        if (isRoutingOff(target)) return null
        // Header may itself contain a deep-link or a raw base64 profile.
        val lower = target.lowercase(Locale.ROOT)
        for (marker in listOf("://routing/onadd/", "://routing/add/")) {
            val idx = lower.indexOf(marker)
            if (idx < 0) continue
            val payload = target.substring(idx + marker.length)
            // One trailing slash is removed before decoding.
            val parsedPayload = if (payload.endsWith("/")) payload.dropLast(1) else payload
            return RoutingProfile.decodeShareLink(parsedPayload)
        }
        return RoutingProfile.decodeShareLink(target)
    }

    // ── Server parsing ────────────────────────────────────────────────

    private fun parseServers(input: String, subId: String): List<VLESSConfig> {
        // Parsing runs in three stages, and the first that yields servers wins. JSON comes first,
        // then a whole WireGuard or AmneziaWG block, then one share link per line. A JSON body
        // that yields nothing falls through to the later stages.
        val result = mutableListOf<VLESSConfig>()
        val parser = ConfigParser()

        val trimmedInput = input.trimStart()
        val isJson = trimmedInput.startsWith("{") || trimmedInput.startsWith("[")

        // 1. JSON configs
        if (isJson) {
            val configs = parser.parseConfigs(input, subId)
            if (configs.isNotEmpty()) return configs
        }

        // 2. Check for raw WireGuard/Amnezia config block (multi-line)
        if (parser.isAmneziaWgConfig(input) || ConfigParser.isWireGuardConfig(input)) {
            // A block that is detected but fails to parse falls through to line parsing.
            parser.parseConfig(input, subId)?.let { config ->
                return listOf(config)
            }
        }

        // 3. Line-by-line parsing for VLESS/Shadowsocks/etc.
        val lines = input.lines().map(String::trim).filter { it.isNotEmpty() }
        for (line in lines) {
            // Comment and directive lines are skipped; lines that fail to parse are dropped
            // without error.
            if (line.startsWith("#")) {
                continue
            }
            parser.parseConfig(line, subId)?.let { result.add(it) }
        }

        return result
    }

    /**
     * True only when a routing header is present and its value switches routing off.
     */
    private fun hasRoutingHeader(response: Response): Boolean {
        val header = response.header("routing") ?: response.header("Routing") ?: return false
        val target = header.trim()
        return isRoutingOff(target)
    }

    /**
     * Check whether a feature (mux, noises) is explicitly disabled via a
     * response header.  Returns `true` if the header value is `"off"`, `"0"`,
     * or `"false"` (case-insensitive).  Also supports deep-link with
     * `://feature/off` suffix.
     */
    private fun isFeatureDisabled(response: Response, headerName: String): Boolean {
        // Tries the header as given, then with a capital first letter, e.g. "mux" and then "Mux".
        var value = response.header(headerName)
            ?: response.header(headerName.replaceFirstChar { it.uppercase(Locale.ROOT) })
        if (value == null) return false
        value = value.trim()
        val lower = value.lowercase(Locale.ROOT)
        return lower == "off" || lower == "0" || lower == "false" ||
               lower.endsWith("://$headerName/off") || lower.endsWith("://$headerName/off/")
    }
}
