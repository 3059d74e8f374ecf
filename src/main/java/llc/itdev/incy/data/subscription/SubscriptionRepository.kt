/*
 * Fetches per-host subscription configurations from a remote API and keeps the active premium ones
 * in an in-memory map. That map is mirrored into the platform secret store under "premium_cache".
 * On construction, the init block reloads the stored map and also accepts a hex-encoded form.
 * fetchConfig hashes the host and calls the API through an OkHttp client with a disk cache,
 * decrypting the body with a host-derived AES-GCM key when it is flagged encrypted, then updates
 * the map and the store. checkPremium reads the cached entry before delegating to fetchConfig,
 * while fetchOnIo hands other lookups to a lazily built DomainResolver on the IO dispatcher.
 */
package llc.itdev.incy.data.subscription

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.SubscriptionConfigResponse
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.PlatformSecretStore
import llc.itdev.incy.util.EncodedStrings
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SubscriptionRepository {
    private val json =
        Json {
            ignoreUnknownKeys = true
        }

    /**
     * Built on first access, so the decoded string is only read when fetchOnIo first runs.
     */
    private val remoteSource by lazy {
        DomainResolver(EncodedStrings.instance.decodeFirst())
    }

    suspend fun fetchOnIo(
        url: String,
        state: String,
    ): String {
        // Reading the lazy property here runs its initializer on the caller's dispatcher, before
        // the switch to IO.
        val source = remoteSource
        return withContext(Dispatchers.IO) {
            source.resolveSubscriptionData(url, state)
        }
    }

    private val httpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .cache(Cache(File(AppPaths.cacheDir, "subscription-config-cache").apply { mkdirs() }, 4 * 1024 * 1024))
            .build()

    private val configs = mutableMapOf<String, SubscriptionConfig>() // host → config

    init {
        // Any failure while reading or decoding the stored map is logged and leaves configs empty,
        // so construction continues.
        try {
            val raw = PlatformSecretStore.retrieve("premium_cache")
            if (raw == null) {
                System.err.println("[PremiumCache] No cached premium configs found")
            } else {
                // Older caches may be stored hex-encoded
                val decoded =
                    if (raw.matches(Regex("^[0-9a-fA-F]+$")) && raw.length > 10) {
                        try {
                            String(raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.UTF_8)
                        } catch (e: Exception) {
                            raw
                        }
                    } else {
                        raw
                    }
                // The stored value is a JSON object mapping each host to its config serialized as
                // a JSON string, the same shape persist writes.
                val map = json.decodeFromString<Map<String, String>>(decoded)
                for ((host, json2) in map) {
                    try {
                        // A malformed entry is dropped without affecting the other hosts.
                        configs[host] = json.decodeFromString<SubscriptionConfig>(json2)
                    } catch (e: Exception) {
                        // skip bad entries
                    }
                }
                System.err.println("[PremiumCache] Loaded ${configs.size} cached premium configs: ${configs.keys}")
            }
        } catch (e: Exception) {
            System.err.println("[PremiumCache] Failed to load cache: ${e.message}")
        }
    }

    class HttpException(
        val code: Int,
        message: String,
    ) : Exception(message)

    suspend fun fetchConfig(
        host: String,
        hwid: String?,
        forceNetwork: Boolean = false,
    ): Result<SubscriptionConfig> =
        try {
            val config =
                withContext(Dispatchers.IO) {
                    // Only the SHA-256 hash of the lowercased host is sent, never the host itself.
                    val hash = hashHost(host)
                    val baseUrl = getBaseUrl()
                    val url = buildString {
                        append("$baseUrl/api/subscription/config?h=$hash")
                        // hwid is appended only when it is non-null and non-empty, and it is not
                        // URL-encoded.
                        if (!hwid.isNullOrEmpty()) append("&hwid=$hwid")
                    }
                    val builder =
                        Request
                            .Builder()
                            .url(url)
                            .get()
                    // FORCE_NETWORK bypasses the disk cache; otherwise OkHttp may serve a stored
                    // response.
                    if (forceNetwork) {
                        builder.cacheControl(CacheControl.FORCE_NETWORK)
                    }
                    val request = builder.build()
                    val response = httpClient.newCall(request).execute()

                    if (!response.isSuccessful) {
                        response.close()
                        // The status code travels with the exception so the handler below can test
                        // for 503.
                        throw HttpException(response.code, "HTTP ${response.code}: ${response.message}")
                    }

                    val body = response.body?.string() ?: run { response.close(); throw Exception("Empty response body") }
                    val bodyJson = JSONObject(body)

                    // An encrypted body carries base64 iv, data and tag fields; otherwise the
                    // whole body is parsed as the config response.
                    val configJson =
                        if (bodyJson.optBoolean("encrypted", false)) {
                            decryptPayload(
                                iv = bodyJson.getString("iv"),
                                data = bodyJson.getString("data"),
                                tag = bodyJson.getString("tag"),
                                host = host,
                            )
                        } else {
                            body
                        }

                    val parsed = json.decodeFromString<SubscriptionConfigResponse>(configJson)
                    // A response with success false becomes a failure carrying its error text, or
                    // "Unknown error" when that is null.
                    if (!parsed.success) throw Exception(parsed.error ?: "Unknown error")
                    parsed.toSubscriptionConfig()
                }

            /**
             * Only active premium configs are kept; an inactive result evicts any earlier entry
             * for the host, and either branch rewrites the store.
             */
            if (!config.isPremiumActive) {
                removeConfig(host)
            } else {
                configs[host] = config
                persist()
            }
            Result.success(config)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Cancellation is rethrown rather than wrapped in Result, so coroutine cancellation
            // still propagates.
            throw e
        } catch (e: HttpException) {
            val cached = getCachedConfig(host)
            // A 503 falls back to the in-memory config unless a network fetch was forced; every
            // other failure is returned as Result.failure.
            if (!forceNetwork && e.code == 503 && cached != null) {
                Result.success(cached)
            } else {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun checkPremium(
        url: String,
        forceNetwork: Boolean,
        label: String,
    ): Boolean {
        // A URL without a parseable host yields false with no request, and the lowercased host
        // becomes the map key inside fetchConfig.
        val host = extractHost(url)?.lowercase() ?: return false
        val config = getCachedConfig(host)
        // skipSni is true only when a cached, active premium config has a non-empty hostHeader.
        val hasSni = config != null && config.isPremiumActive && !config.settings.hostHeader.isNullOrEmpty()
        return RequestHeaders.runWithCancelCheck(
            isSub = false,
            skipSni = hasSni,
        ) { fetchConfig(host, label).getOrNull()?.isPremiumActive == true }
    }

    fun getCachedConfig(host: String): SubscriptionConfig? = configs[host]

    fun clearCache() {
        // Clearing both the map and the stored copy leaves the next init with nothing to load.
        configs.clear()
        PlatformSecretStore.delete("premium_cache")
    }

    fun removeConfig(host: String) {
        configs.remove(host)
        persist()
    }

    private fun persist() {
        // The whole map is rewritten each time, with each config as its own JSON string inside an
        // outer object; any exception is discarded and the in-memory map stays as it is.
        try {
            val map = LinkedHashMap<String, String>()
            for ((host, config) in configs) {
                map[host] = json.encodeToString(config)
            }
            PlatformSecretStore.store("premium_cache", json.encodeToString(map))
        } catch (e: Exception) {
        }
    }

    companion object {
        @JvmStatic
        fun extractHost(url: String): String? =
            try {
                // Returns null both for unparseable URLs and for URIs without a host, such as
                // relative paths.
                URI(url).host
            } catch (e: Exception) {
                null
            }

        private fun hashHost(host: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(host.lowercase().toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun getBaseUrl(): String = EncodedStrings.instance.decodeFirst()

        private fun decryptPayload(
            iv: String,
            data: String,
            tag: String,
            host: String,
        ): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The key is the SHA-256 of "incy:" plus the lowercased host, giving 32 bytes and
            // therefore AES-256; "Example.com" and "example.com" derive the same key.
            val keyBytes = digest.digest("incy:${host.lowercase()}".toByteArray(Charsets.UTF_8))
            val secretKey = SecretKeySpec(keyBytes, "AES")

            val ivBytes = Base64.getDecoder().decode(iv)
            val encryptedBytes = Base64.getDecoder().decode(data)
            val tagBytes = Base64.getDecoder().decode(tag)

            // The tag goes after the ciphertext because Java's GCM decryption expects it at the
            // end of its input.
            val combined = encryptedBytes + tagBytes

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val gcmSpec =
                GCMParameterSpec(128, ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
            return String(cipher.doFinal(combined), Charsets.UTF_8)
        }
    }
}
