package llc.itdev.incy.data.subscription

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import llc.itdev.incy.util.UrlHelper
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client of the maker's domain service at [baseUrl] (see `EncodedStrings`). It confirms the domain
 * a subscription provider moved to, so a `new-domain` header alone cannot send the program to an
 * arbitrary host. A blank [baseUrl] means the service is not configured.
 */
class DomainResolver(private val baseUrl: String) {

    /**
     * callTimeout caps the whole call at 15 s, including connect and read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The domain the service answers for [url] (`GET <base>/api/subscription/domain?d=..&state=..`).
     * Throws when the service is not configured, unreachable or answers without success.
     */
    fun resolveSubscriptionData(url: String, state: String): String {
        check(baseUrl.isNotBlank()) { "domain service not configured" }
        val request = Request.Builder()
            .url("$baseUrl/api/subscription/domain?d=${encode(url)}&state=${encode(state)}")
            .get()
            .build()
        // A blocking call, so it must run off the Android main thread.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            // A body that is not JSON throws JSONException, not IOException.
            val obj = JSONObject(body)
            if (!obj.optBoolean("success", false)) throw java.io.IOException(obj.optString("error", "lookup failed"))
            // A blank domain counts as a failure.
            return obj.optString("domain").ifBlank { throw java.io.IOException("empty domain") }
        }
    }

    /**
     * The verified replacement URL of the subscription at [subscriptionId] (its URL), from the
     * response's `new-url` header, or from its `new-domain` header once the service confirmed that
     * domain; null when neither is given or the check fails. Results are kept per subscription.
     */
    fun resolveAndCache(
        subscriptionId: String,
        responseUrl: String,
        newUrlHeader: String?,
        newDomainHeader: String?,
    ): String? {
        // Neither header set: returns null without any network call.
        if (newUrlHeader.isNullOrBlank() && newDomainHeader.isNullOrBlank()) return null
        val key = listOf(subscriptionId, newUrlHeader, newDomainHeader).joinToString("|")
        cache[key]?.let { return it }
        // new-url takes precedence; the domain service is asked only when new-url is blank.
        val recovered = if (newUrlHeader.isNullOrBlank()) {
            val domain = newDomainHeader!!.trim()
            // Any failure, including an unconfigured service, ends with null.
            runCatching { resolveSubscriptionData(domain, stateOf(subscriptionId)) }.getOrNull() ?: return null
        } else null
        val resolved = UrlHelper.resolveEndpoint(
            trustedEndpoint = subscriptionId,
            bootstrapEndpoint = responseUrl,
            endpointOverride = newUrlHeader?.takeIf { it.isNotBlank() },
            recoveredAddress = recovered,
        ) ?: return null
        // Only successes are cached, so a failed check is tried again on the next response.
        cache[key] = resolved
        return resolved
    }

    /** The subscription's host, sent along so the service can tell which provider asks. */
    private fun stateOf(subscriptionUrl: String): String =
        runCatching { subscriptionUrl.toHttpUrl().host }.getOrDefault("")

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    companion object {
        // Shared by all instances and never cleared here, so entries last for the whole process.
        private val cache = ConcurrentHashMap<String, String>()
    }
}
