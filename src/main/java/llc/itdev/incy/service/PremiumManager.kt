/*
 * Keeps this install's device identity and backend session, and uses them to register the device,
 * send heartbeats, look up device documents and apply subscription state and notifications.
 * resolveSession loads the stored session under a mutex, checks it with the server at most once
 * per cooldown window, and can create a new session. registerDevice records the registered user id
 * and domain hash in fields that sendLastActive and syncSubscription depend on, so those two
 * return early until a registration succeeds in the same instance. Each request built here resets
 * the cooldown on HTTP 401, so the next resolveSession checks the session with the server again.
 * The hardware id is derived once, persisted in PlatformSecretStore and hashed into the device
 * document id.
 */
package llc.itdev.incy.service

import java.io.BufferedReader
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformSecretStore
import llc.itdev.incy.service.AppLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manages device identity, registration and subscription sync against the Appwrite backend.
 * Session tokens and the HWID are kept in PlatformSecretStore.
 */
class PremiumManager {
    /**
     * Becomes true once registerDevice gets a 2xx both from the HTTP call and from the function
     * execution; nothing here sets it back to false.
     */
    private val _registered = MutableStateFlow(false)
    private val registered: StateFlow<Boolean> = _registered.asStateFlow()

    /**
     * Mirrors the subscriptionNeedsSync field of the last device document passed to
     * applySubscriptionState; a missing field gives false.
     */
    private val _needsSync = MutableStateFlow(false)
    private val needsSync: StateFlow<Boolean> = _needsSync.asStateFlow()

    /**
     * Shared with the session call classes through internal visibility; ignoreUnknownKeys lets
     * typed decoding tolerate extra fields the server returns.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Media type for the JSON bodies sent here: the registration POST and the
     * notification-clearing PATCH.
     */
    internal val jsonMediaType = "application/json".toMediaType()

    /**
     * Base client; the other clients are derived from it so they share its connection pool.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Client with a longer read timeout and an overall call timeout, used for device registration.
     */
    private val syncHttpClient: OkHttpClient by lazy {
        // newBuilder keeps the base 15 s connect timeout. The 45 s call timeout caps the whole
        // registration call, including a read of up to 30 s, so a slow function execution ends
        // with an exception instead of hanging.
        httpClient.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
    }

    /** Per-key retry/backoff for device registration. */
    private val retryState = RetryState()

    /**
     * Short-deadline client that never follows redirects, used to read the device document.
     */
    private val readClient: OkHttpClient by lazy {
        // With redirects off, a 3xx response is returned as-is. fetchDeviceDocument treats it as
        // unsuccessful and returns null. The 5 s call timeout bounds the whole read.
        httpClient.newBuilder()
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Kotlin's default lazy is synchronized, so loadHardwareId, which may start a process or read
     * files, runs once per instance even when several callers arrive first at the same time.
     */
    private val hardwareIdLazy: String by lazy { loadHardwareId() }
    /** Stable per-install device id. */
    fun getHardwareId(): String = hardwareIdLazy

    /**
     * Returns the session's user id, creating a session if none is cached.
     * Throws when no session can be obtained; transport failures propagate unchanged.
     */
    private suspend fun resolveSessionId(): String {
        // checkNotNull turns a null from resolveSession into IllegalStateException. Each caller
        // here catches it, so it surfaces as Result.failure, an empty lookup map, or
        // success(false).
        return checkNotNull(resolveSession(forceRefresh = true))
    }

    /**
     * Serializes resolveSession, so two calls cannot verify or create a session at the same time.
     * A waiting caller then sees the fields the first one set.
     */
    private val mutex = Mutex()
    /**
     * Volatile because registerDevice, sendLastActive, lookupDevices and syncSubscription read
     * these fields outside the mutex after resolveSession returns. Null means the field is not yet
     * loaded from the secret store, or was cleared after sign-out.
     */
    @Volatile private var userId: String? = null
    /**
     * resolveSession treats the session as usable only when this field and userId are both
     * non-null.
     */
    @Volatile private var sessionSecret: String? = null
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, a 30-minute window; it is queried and marked with the session
     * secret in resolveSession.
     */
    private val cooldown = Cooldown(cooldownMillis = 30 * 60 * 1000L)

    /** User id the device was last registered under. */
    @Volatile private var subscriptionDomain: String? = null
    /**
     * SHA-256 hex of the lowercased domain from the last successful registration. sendLastActive
     * resends it, and syncSubscription uses it to derive the document id. It stays null until a
     * registration succeeds.
     */
    @Volatile private var subscriptionDomainHash: String? = null
    /**
     * Epoch millis of the last heartbeat attempt. The starting value of 0 lets the first
     * sendLastActive pass the throttle.
     */
    @Volatile private var lastActiveAt: Long = 0L
    /** Firebase uid from before the Appwrite migration, sent once with the next registration. */
    @Volatile private var legacyFirebaseUid: String? = null
    /**
     * Guards the one-time legacy import at the start of resolveSession. It is set before any read,
     * so a read that throws is not retried within this instance.
     */
    @Volatile private var legacyMigrated = false

    /**
     * Loads the cached Appwrite session and verifies it at most once per cooldown window.
     * When no valid session remains and [forceRefresh] is set, a new session is created.
     * A transport failure during verification is thrown to the caller.
     */
    private suspend fun resolveSession(forceRefresh: Boolean): String? {
        // withLock is inline, so each return inside the block exits resolveSession directly, and
        // the mutex is still released.
        return mutex.withLock {
            if (!legacyMigrated) {
                legacyMigrated = true
                // An id already moved to legacy_firebase_uid takes precedence. An empty stored
                // value counts as absent and falls back to parsing firebase_auth.
                legacyFirebaseUid = PlatformSecretStore.retrieve("legacy_firebase_uid")
                    ?.takeUnless { it.isEmpty() }
                    ?: PlatformSecretStore.retrieve("firebase_auth")?.let {
                        // Extracts uid from the old firebase_auth JSON and copies it to
                        // legacy_firebase_uid. A blank uid or malformed JSON yields null.
                        // firebase_auth is deleted afterwards in either case, so this parse is
                        // attempted at most once.
                        try {
                            json.parseToJsonElement(it).jsonObject["uid"]
                                ?.jsonPrimitive
                                ?.contentOrNull
                                ?.takeIf { uid -> uid.isNotEmpty() }
                                ?.also { uid -> PlatformSecretStore.store("legacy_firebase_uid", uid) }
                        } catch (e: Exception) {
                            null
                        }.also { PlatformSecretStore.delete("firebase_auth") }
                    }
            }
            // The stored session is loaded only when the in-memory pair is incomplete. Stored JSON
            // that fails to parse is ignored and leaves the fields unchanged, so control falls
            // through to session creation.
            if (userId == null || sessionSecret == null) {
                PlatformSecretStore.retrieve("appwrite_auth")?.let {
                    try {
                        val obj = json.parseToJsonElement(it).jsonObject
                        userId = obj["user_id"]?.jsonPrimitive?.contentOrNull
                        sessionSecret = obj["session_secret"]?.jsonPrimitive?.contentOrNull
                    } catch (e: Exception) {
                    }
                }
            }
            // Local copies keep the values fixed for this check while the volatile fields can
            // still be replaced through the internal setters.
            val cUserId = userId
            val cSecret = sessionSecret
            if (cUserId != null && cSecret != null) {
                // Within the cooldown window the cached session is trusted without a server check.
                if (cooldown.isCoolingDown(cSecret)) return cUserId
                // Verification runs on the IO dispatcher while still holding the mutex. Its three
                // outcomes map to returning a uid, dropping the stored session, or throwing.
                when (val verified = withContext(Dispatchers.IO) { SessionVerify(cSecret, this@PremiumManager).run() }) {
                    is SyncResult.Ok -> {
                        // Starts a new cooldown window for this secret, so calls within the next
                        // 30 minutes skip the server check.
                        cooldown.markChecked(cSecret)
                        // The server reports a different uid for this secret: adopt and persist it.
                        if (verified.serverUid != cUserId) {
                            userId = verified.serverUid
                            storeAppwriteAuth(verified.serverUid, cSecret)
                            return verified.serverUid
                        }
                        return cUserId
                    }
                    // The server rejected the secret. The cooldown, the stored credentials and the
                    // in-memory pair are all cleared, and control falls through to the
                    // forceRefresh check below.
                    SyncResult.SignedOut -> {
                        cooldown.reset()
                        PlatformSecretStore.delete("appwrite_auth")
                        userId = null
                        sessionSecret = null
                    }
                    is SyncResult.TransportError -> throw Exception(verified.message)
                }
            }
            // Without forceRefresh, a missing or rejected session yields null instead of a new
            // one. resolveSessionId always passes true.
            if (!forceRefresh) return null
            // No usable session: create a new one.
            withContext(Dispatchers.IO) { AnonymousSessionCall(this@PremiumManager).run() }
        }
    }

    /**
     * Registers this device (HWID, platform, OS and subscription domain hash)
     * through the register-device function.
     */
    private suspend fun registerDevice(subscriptionDomain: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // May create a new session. The secret is then read from the field rather than
            // returned, and if that field is still null the method fails without sending a
            // request.
            val sessionId = resolveSessionId()
            val secret = sessionSecret ?: return@withContext Result.failure(Exception("no session secret after auth"))

            // Lowercasing with Locale.ROOT makes the hash independent of case and of the default
            // locale, so "Example.COM" and "example.com" give the same 64-char hex value.
            val domainHash = sha256Hex(subscriptionDomain.lowercase(Locale.ROOT))
            // Snapshot, so the uid cleared after success is the same one that was sent.
            val legacyUid = legacyFirebaseUid

            // legacyFirebaseUid is included only while one is pending, so it stops being sent once
            // a successful registration clears it.
            val payloadObj = buildJsonObject {
                put("hwid", getHardwareId())
                put("platform", getPlatformName())
                put("appVersion", "3.9.5")
                put("osVersion", System.getProperty("os.version") ?: "unknown")
                put("locale", Locale.getDefault().language)
                put("subscriptionDomainHash", domainHash)
                put("deviceModel", getDeviceModel())
                if (!legacyUid.isNullOrEmpty()) put("legacyFirebaseUid", legacyUid)
            }

            // Execution envelope for the function endpoint. The payload travels as a JSON string
            // in body, and async false requests an execution whose result comes back in this
            // response.
            val wrapperJson = buildJsonObject {
                put("body", payloadObj.toString())
                put("async", false)
                put("method", "POST")
                put("path", "/")
            }

            val request = Request.Builder()
                .url(MakerServer.url("/v1/functions/register-device/executions"))
                .header("X-Appwrite-Project", "appwrite-project-id")
                .header("Cookie", cookieHeader(secret))
                .header("Content-Type", "application/json")
                .post(wrapperJson.toString().toRequestBody(jsonMediaType))
                .build()

            // execute blocks, which is why the method runs on Dispatchers.IO. The body is read in
            // full before close, so it can be quoted in the error message.
            val listResp = syncHttpClient.newCall(request).execute()
            val listBody = listResp.body?.string() ?: ""
            val listCode = listResp.code
            listResp.close()
            // A 401 clears the cooldown, so the next resolveSession checks the session with the
            // server instead of trusting the cached one.
            if (listCode == 401) cooldown.reset()
            if (listCode !in 200..299) {
                return@withContext Result.failure(Exception("register-device HTTP $listCode: $listBody"))
            }

            // The execution wraps the function's own status code and body.
            val parsed = json.parseToJsonElement(listBody).jsonObject
            // A missing or non-numeric responseStatusCode becomes 0 and counts as failure, so an
            // outer 2xx alone is never treated as success.
            val funcStatus = parsed["responseStatusCode"]?.jsonPrimitive?.intOrNull ?: 0
            val funcBody = parsed["responseBody"]?.jsonPrimitive?.contentOrNull ?: ""
            if (funcStatus !in 200..299) {
                return@withContext Result.failure(Exception("register-device function HTTP $funcStatus: $funcBody"))
            }
            // Records the user id the registration ran under. sendLastActive and syncSubscription
            // compare it with the current session id and do nothing when the two differ.
            this@PremiumManager.subscriptionDomain = sessionId
            subscriptionDomainHash = domainHash
            _registered.value = true

            // The legacy uid has been delivered; forget it.
            if (legacyUid != null) {
                // Cleared only after a successful registration, so failed attempts send the legacy
                // uid again.
                legacyFirebaseUid = null
                PlatformSecretStore.delete("legacy_firebase_uid")
            }

            AppLogger.info("PremiumManager", "device registered via appwrite")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registers the device through [retryState], keyed by the subscription domain and
     * the current session secret.
     */
    suspend fun registerDeviceThrottled(subscriptionDomain: String): Result<Unit> {
        // The NUL separator keeps domain and secret apart in the hashed key. With no session yet,
        // the secret part is empty, so once a session exists the same domain is tracked under a
        // different key.
        val key = sha256Hex(subscriptionDomain.lowercase(Locale.ROOT) + "\u0000" + (sessionSecret ?: ""))
        return retryState.withRetry(key) { registerDevice(subscriptionDomain) }
    }

    /** Delegates to [sendLastActive]; the arguments are not used. */
    suspend fun refreshLastActive(
        subscriptionDomain: String,
        basePayload: Map<String, Any?>? = null,
    ): Result<Unit> = sendLastActive()

    /**
     * Heartbeat: re-posts the device registration so the backend can update its
     * last-active time. Sent at most once per [LAST_ACTIVE_MIN_INTERVAL_MS].
     */
    suspend fun sendLastActive(): Result<Unit> = withContext(Dispatchers.IO) {
        // Both fields are set only by a successful registerDevice. Before that, the heartbeat
        // returns success without doing anything.
        val domain = subscriptionDomain
            ?: return@withContext Result.success(Unit)
        val hash = subscriptionDomainHash
            ?: return@withContext Result.success(Unit)
        // Throttle: too recent since last send
        val now = System.currentTimeMillis()
        // Example: a last send at 1,000,000 ms and now at 1,200,000 ms gives 200,000 < 300,000, so
        // this call returns success without a request.
        if (now - lastActiveAt < LAST_ACTIVE_MIN_INTERVAL_MS) return@withContext Result.success(Unit)
        // Stamped before the request, so a failed or rejected heartbeat still counts against the
        // 5-minute interval.
        lastActiveAt = now

        try {
            val sessionId = resolveSessionId()
            if (sessionId != domain) return@withContext Result.success(Unit) // session changed since registration
            val secret = sessionSecret ?: return@withContext Result.success(Unit)

            val payloadObj = buildJsonObject {
                put("hwid", getHardwareId())
                put("platform", getPlatformName())
                put("appVersion", "3.9.5")
                put("osVersion", System.getProperty("os.version") ?: "unknown")
                put("locale", Locale.getDefault().language)
                put("subscriptionDomainHash", hash)
                put("deviceModel", getDeviceModel())
            }

            val wrapperJson = buildJsonObject {
                put("body", payloadObj.toString())
                put("async", false)
                put("method", "POST")
                put("path", "/")
            }

            val request = Request.Builder()
                .url(MakerServer.url("/v1/functions/register-device/executions"))
                .header("X-Appwrite-Project", "appwrite-project-id")
                .header("Cookie", cookieHeader(secret))
                .header("Content-Type", "application/json")
                .post(wrapperJson.toString().toRequestBody(jsonMediaType))
                .build()

            // Only the status is checked. A non-2xx response is logged and still reported as
            // success, and a 401 also resets the cooldown.
            val resp = httpClient.newCall(request).execute()
            if (!resp.isSuccessful) {
                AppLogger.warn("PremiumManager", "lastActive HTTP ${resp.code}")
                if (resp.code == 401) cooldown.reset()
            }
            resp.close()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Queries the devices collection once per hash for its most recently updated document and
     * collects each non-blank subscriptionFields string, keyed by hash. Hashes whose request
     * fails, that have no documents, or whose field is blank are left out. An exception stops the
     * loop and returns what was gathered so far.
     */
    suspend fun lookupDevices(hwidHashes: Set<String>): Map<String, String> = withContext(Dispatchers.IO) {
        val result = mutableMapOf<String, String>()
        if (hwidHashes.isEmpty()) return@withContext result
        try {
            val session = resolveSessionId()
            val secret = sessionSecret
            if (secret == null) { AppLogger.debug("PremiumManager", "refreshMarker: no secret"); return@withContext result }
            AppLogger.debug("PremiumManager", "refreshMarker: uid=${session.take(8)} hashes=${hwidHashes.size}")

            for (hash in hwidHashes) {
                // Appwrite query list: match hwid_hash, sort newest $updatedAt first, limit 1. The
                // ${'$'} escape writes a literal $ inside the raw string.
                val query = """[{"method":"equal","attribute":"hwid_hash","values":["$hash"]},{"method":"orderDesc","attribute":"${'$'}updatedAt"},{"method":"limit","value":1}]"""
                // URL-encoding lets the JSON query travel as a single queries parameter value.
                val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
                val url = MakerServer.url("/v1/databases/incy/collections/devices/documents?queries=$encodedQuery")
                AppLogger.debug("PremiumManager", "refreshMarker: GET https://backend.example/v1/databases/... hwid_hash=${hash.take(8)}")

                val request = Request.Builder()
                    .url(url)
                    .header("X-Appwrite-Project", "appwrite-project-id")
                    .header("Cookie", cookieHeader(secret))
                    .get()
                    .build()

                val resp = httpClient.newCall(request).execute()
                val code = resp.code
                val body = resp.body?.string() ?: ""
                resp.close()
                AppLogger.debug("PremiumManager", "refreshMarker: response code=$code body_len=${body.length}")

                // The response is already closed, but the saved status still answers isSuccessful.
                // Hashes with a non-2xx response are skipped, and a 401 also resets the cooldown.
                if (!resp.isSuccessful) { if (code == 401) cooldown.reset(); continue }
                val data = json.parseToJsonElement(body).jsonObject
                // total must be a JSON primitive holding an int. A missing or non-primitive total
                // counts as 0, and the hash is skipped.
                val total = data["total"]?.takeIf { it is JsonPrimitive }?.jsonPrimitive?.intOrNull ?: 0
                if (total == 0) { AppLogger.debug("PremiumManager", "refreshMarker: no docs for hash=${hash.take(8)}"); continue }

                val first = (data["documents"] as? JsonArray)?.firstOrNull()?.jsonObject ?: continue
                // Only a primitive subscriptionFields is used; an object, an array or a missing
                // field gives null.
                val fields = first["subscriptionFields"]?.takeIf { it is JsonPrimitive }?.jsonPrimitive?.content
                AppLogger.debug("PremiumManager", "refreshMarker: subscriptionFields_len=${fields?.length ?: 0}")
                if (!fields.isNullOrBlank()) result[hash] = fields
            }
        } catch (e: Exception) {
            AppLogger.debug("PremiumManager", "lookupDevices failed: ${e.javaClass.simpleName}")
        }
        result
    }

    /**
     * Reads this device's document. A 401 resets the session cooldown; any other
     * failure returns null.
     */
    private fun fetchDeviceDocument(docId: String, secret: String): JsonObject? {
        return try {
            val request = Request.Builder()
                .url(MakerServer.url("/v1/databases/incy/collections/devices/documents/$docId"))
                .header("X-Appwrite-Project", "appwrite-project-id")
                .header("Cookie", cookieHeader(secret))
                .get()
                .build()
            // use closes the response on every path, including the early null returns.
            readClient.newCall(request).execute().use { response ->
                if (response.code == 401) cooldown.reset()
                if (!response.isSuccessful) return null
                val text = response.body?.string() ?: return null
                json.parseToJsonElement(text).jsonObject
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled coroutine stops instead of being logged as
            // a deferred read.
            throw e
        } catch (e: Exception) {
            // Timeouts, network errors and a body that is not a JSON object all end up here as
            // null.
            AppLogger.debug("PremiumManager", "Device sync read deferred: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Reads the device document and applies its subscription flag and pending notification.
     * Returns false when not registered, the session changed, or anything fails.
     */
    suspend fun syncSubscription(): Result<Boolean> = withContext(Dispatchers.IO) {
        // Not registered in this instance, so there is no document to read and the result is
        // success(false).
        val domain = subscriptionDomain
            ?: return@withContext Result.success(false)
        val domainHash = subscriptionDomainHash
            ?: return@withContext Result.success(false)
        try {
            val ownedDomain = resolveSessionId()
            // If the session now belongs to a different user than the one registered, the sync
            // returns false without reading.
            if (ownedDomain != domain) return@withContext Result.success(false)
            val secret = sessionSecret ?: return@withContext Result.success(false)
            val hwidHash = sha256Hex(getHardwareId())
            // The same hardware id and domain hash always give the same document id, so repeated
            // syncs read the same document.
            val docId = deriveDocumentId(hwidHash, domainHash)

            val obj = fetchDeviceDocument(docId, secret) ?: return@withContext Result.success(false)
            Result.success(applySubscriptionState(obj, secret, docId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including a session that cannot be resolved, is reported as
            // success(false) rather than as failure.
            Result.success(false)
        }
    }

    /**
     * Publishes the document's sync flag, hands a pending notification to BackupStateStore, then
     * asks the server to clear it. It returns the flag whatever happens to the clearing request.
     */
    private fun applySubscriptionState(
        obj: JsonObject,
        secret: String,
        docId: String,
    ): Boolean {
        // A missing field counts as false. The flow is updated on every call, not only when a
        // notification is present.
        val flag = obj["subscriptionNeedsSync"]?.jsonPrimitive?.booleanOrNull ?: false
        _needsSync.value = flag

        val pendingTitle = obj["pendingNotificationTitle"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
        val pendingBody = obj["pendingNotificationBody"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
        // A notification needs both a non-empty title and a non-empty body. URL, button label and
        // image stay null when empty, and forceTimer defaults to 0.
        if (pendingTitle != null && pendingBody != null) {
            val url = obj["pendingNotificationUrl"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
            val urlBtn = obj["pendingNotificationUrlButtonName"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
            val img = obj["pendingNotificationImage"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
            val forceTimer = obj["pendingNotificationForceTimer"]?.jsonPrimitive?.intOrNull ?: 0
            // The notification is stored locally before the server is cleared. If clearing fails,
            // the fields stay on the document and the next sync reads them again.
            BackupStateStore.setState(
                llc.itdev.incy.service.BackupState(
                    title = pendingTitle,
                    text = pendingBody,
                    actionUrl = url,
                    actionLabel = urlBtn,
                    image = img,
                    duration = forceTimer
                )
            )

            // Clear the delivered notification on the server.
            try {
                // Each notification field is sent as JSON null in a PATCH under data, so only
                // these fields are targeted and the rest of the document is not part of the
                // update.
                val clearUpdate = buildJsonObject {
                    put("data", buildJsonObject {
                        put("pendingNotificationTitle", JsonNull)
                        put("pendingNotificationBody", JsonNull)
                        put("pendingNotificationAt", JsonNull)
                        put("pendingNotificationUrl", JsonNull)
                        put("pendingNotificationUrlButtonName", JsonNull)
                        put("pendingNotificationImage", JsonNull)
                        put("pendingNotificationForceTimer", JsonNull)
                    })
                }
                val clearReq = Request.Builder()
                    .url(MakerServer.url("/v1/databases/incy/collections/devices/documents/$docId"))
                    .header("X-Appwrite-Project", "appwrite-project-id")
                    .header("Cookie", cookieHeader(secret))
                    .header("Content-Type", "application/json")
                    .patch(clearUpdate.toString().toRequestBody(jsonMediaType))
                    .build()
                val clearResp = httpClient.newCall(clearReq).execute()
                // A 401 resets the cooldown here too. Other non-2xx codes are not inspected, and
                // the flag is still returned.
                if (clearResp.code == 401) cooldown.reset()
                clearResp.close()
            } catch (e: Exception) {
                AppLogger.warn("PremiumManager", "Failed to clear pending notification: ${e.message}")
            }
        }

        return flag
    }

    // Members used by AnonymousSessionCall and MarkerRefresh.
    internal val sessionCooldown: Cooldown get() = cooldown
    internal fun setUserId(value: String) { userId = value }
    internal fun setSessionSecret(value: String) { sessionSecret = value }
    internal fun getSessionSecret(): String? = sessionSecret
    internal fun getSubscriptionDomain(): String? = subscriptionDomain
    internal fun getSubscriptionDomainHash(): String? = subscriptionDomainHash
    internal fun parseSessionCookieFor(setCookies: List<String>): String? = parseSessionCookie(setCookies)
    internal fun storeAppwriteAuthFor(uid: String, secret: String) = storeAppwriteAuth(uid, secret)
    internal fun hashDomain(value: String): String = sha256Hex(value)
    internal fun deriveDocumentId(hwidHash: String, domainHash: String): String = Companion.deriveDocumentId(hwidHash, domainHash)
    /**
     * allowJsBoot maps straight to forceRefresh. false only reuses or verifies an existing
     * session; true may also create one.
     */
    internal suspend fun resolveSessionFor(allowJsBoot: Boolean): String? = resolveSession(forceRefresh = allowJsBoot)
    internal fun fetchDeviceDocumentFor(docId: String, secret: String): JsonObject? = fetchDeviceDocument(docId, secret)
    internal fun applySubscriptionStateFor(obj: JsonObject, secret: String, docId: String): Boolean =
        applySubscriptionState(obj, secret, docId)

    /** Re-posts the registration made in this run (see [sendLastActive]); [reason] is only logged. */
    suspend fun registerDeviceFor(reason: String): Result<Unit> {
        // Goes through sendLastActive, so it is throttled to one send per 5 minutes and does
        // nothing until registerDevice has succeeded in this instance.
        AppLogger.debug("PremiumManager", "register device: $reason")
        return sendLastActive()
    }

    companion object {
        // Minimum gap between sendLastActive calls.
        private const val LAST_ACTIVE_MIN_INTERVAL_MS = 5 * 60 * 1000L

        /** Cookie header carrying the Appwrite session secret. */
        internal fun cookieHeader(secret: String): String = "a_session_appwrite-project-id=$secret"

        /**
         * Scans Set-Cookie values in order and returns the URL-decoded value of the first session
         * cookie with a non-empty value, or null when there is none.
         */
        private fun parseSessionCookie(setCookies: List<String>): String? {
            val sessionCookieName = "a_session_appwrite-project-id"
            val value = setCookies.firstNotNullOfOrNull { raw ->
                val pair = raw.substringBefore(';').trim()
                val eq = pair.indexOf('=')
                // eq <= 0 skips entries without '=' or with an empty name, such as "=abc".
                if (eq <= 0) return@firstNotNullOfOrNull null
                val name = pair.substring(0, eq).trim()
                // Accept the session cookie and its "_legacy" variant.
                if (name != sessionCookieName && name != "${sessionCookieName}_legacy") return@firstNotNullOfOrNull null
                // An empty value returns null here, so firstNotNullOfOrNull moves on and a later
                // header can still match.
                pair.substring(eq + 1).trim().takeIf { it.isNotEmpty() }
            } ?: return null
            // Example: "a_session_appwrite-project-id=abc%3D; Path=/" yields abc%3D, which decodes
            // to abc=. A value that fails to decode is kept raw.
            return try {
                URLDecoder.decode(value, Charsets.UTF_8)
            } catch (_: Exception) {
                value
            }?.takeIf { it.isNotEmpty() }
        }

        /**
         * Writes uid and secret as one JSON object under appwrite_auth, using the user_id and
         * session_secret keys that resolveSession reads back.
         */
        private fun storeAppwriteAuth(uid: String, secret: String) {
            val authJson = buildJsonObject {
                put("user_id", uid)
                put("session_secret", secret)
            }

            PlatformSecretStore.store(
                "appwrite_auth",
                authJson.toString()
            )
        }

        private fun sha256Hex(str: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(str.toByteArray(Charsets.UTF_8))
            // 32 digest bytes become 64 lowercase hex chars. %02x on a Byte prints a negative byte
            // as its unsigned value, so -1 gives ff.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** Document id: the first 32 hex chars of sha256(hwidHash + ":" + domainHash). */
        private fun deriveDocumentId(hwidHash: String, domainHash: String): String =
            sha256Hex("$hwidHash:$domainHash").take(32)

        /**
         * Tries the sources in order and persists the first usable one under hwid, so later runs
         * return the stored value without probing again. A random UUID is the last resort when
         * every probe fails.
         */
        private fun loadHardwareId(): String {
            // previously-known HWID
            val stored = PlatformSecretStore.retrieve("hwid")
            // Any stored value wins, including one written earlier by the random fallback.
            if (stored != null) return stored

            // macOS: kernel UUID via sysctl.
            if (OsDetector.isMac) {
                try {
                    val process = ProcessBuilder("sysctl", "-n", "kern.uuid")
                        .redirectErrorStream(true)
                        .start()
                    // Because stderr is merged into the output, the result is accepted only when
                    // it is non-empty and contains a dash.
                    val uuid = BufferedReader(process.inputStream.reader()).readText().trim()
                    // waitFor is called after the output has been read to the end, so the child
                    // process cannot stall on a full pipe.
                    process.waitFor()
                    if (uuid.isNotEmpty() && uuid.contains("-")) {
                        PlatformSecretStore.store("hwid", uuid)
                        return uuid
                    }
                } catch (_: Exception) {}
            }

            // Windows: MachineGuid from the registry.
            if (OsDetector.isWindows) {
                try {
                    val process = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                        .redirectErrorStream(true)
                        .start()
                    val output = BufferedReader(process.inputStream.reader()).readText()
                    process.waitFor()
                    // Takes the text after REG_SZ on the line naming MachineGuid, so "
                    // MachineGuid    REG_SZ    X" gives "X".
                    val guid = output.lines()
                        .firstOrNull { it.contains("MachineGuid") }
                        ?.substringAfter("REG_SZ")
                        ?.trim()
                    if (!guid.isNullOrEmpty()) {
                        PlatformSecretStore.store("hwid", guid)
                        return guid
                    }
                } catch (_: Exception) {}
            }

            // Linux: machine-id files.
            if (!OsDetector.isMac && !OsDetector.isWindows) {
                try {
                    // Any OS that is neither macOS nor Windows reaches these files. An empty or
                    // unreadable file falls through to the next source.
                    val machineIdFile = File("/etc/machine-id")
                    if (machineIdFile.exists()) {
                        // The content is stored only when it is non-empty after trimming.
                        val id = machineIdFile.readText().trim()
                        if (id.isNotEmpty()) {
                            PlatformSecretStore.store("hwid", id)
                            return id
                        }
                    }
                } catch (_: Exception) {}

                // Second source, tried when /etc/machine-id is missing, empty or unreadable.
                try {
                    val dbusMachineId = File("/var/lib/dbus/machine-id")
                    if (dbusMachineId.exists()) {
                        val id = dbusMachineId.readText().trim()
                        if (id.isNotEmpty()) {
                            PlatformSecretStore.store("hwid", id)
                            return id
                        }
                    }
                } catch (_: Exception) {}
            }

            // Fallback: generate persistent random UUID
            val uuid = UUID.randomUUID().toString()
            // Persisting the random id keeps it stable across restarts, because the stored value
            // is returned first next time.
            PlatformSecretStore.store("hwid", uuid)
            return uuid
        }

        /**
         * Any OS that is neither macOS nor Windows reports linux.
         */
        private fun getPlatformName(): String = when {
            OsDetector.isMac -> "macos"
            OsDetector.isWindows -> "windows"
            else -> "linux"
        }

        private fun getDeviceModel(): String {
            // Example: os.name "Linux" and os.arch "amd64" give "Linux amd64". trim drops the
            // trailing space when the arch property is missing.
            val osName = System.getProperty("os.name") ?: "Desktop"
            val osArch = System.getProperty("os.arch") ?: ""
            return "$osName $osArch".trim()
        }
    }

    /** Outcome of verifying the cached session with the server. */
    sealed class SyncResult {
        /** Session is valid; [serverUid] is the user id the server reports. */
        data class Ok(val serverUid: String) : SyncResult()

        /** The session is no longer valid. */
        object SignedOut : SyncResult()

        /** The check could not be completed. */
        data class TransportError(val message: String) : SyncResult()
    }
}
