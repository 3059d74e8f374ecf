/*
 * Creates a fresh anonymous session and writes it into the manager before returning the user id.
 * The body and Set-Cookie headers are read before the status check, so a failure message can
 * include the server's reply. Nothing is stored unless both values are found.
 */
package llc.itdev.incy.service

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST /v1/account/sessions/anonymous — create a new anonymous Appwrite
 * session, store its user id and secret, and return the user id.
 * The secret comes from the response body, or from Set-Cookie when the body has none.
 */
internal class AnonymousSessionCall(private val manager: PremiumManager) {
    suspend fun run(): String {
        val request = Request.Builder()
            .url(MakerServer.url("/v1/account/sessions/anonymous"))
            .header("X-Appwrite-Project", "appwrite-project-id")
            .header("Content-Type", "application/json")
            .post("{}".toRequestBody(manager.jsonMediaType))
            .build()
        val response = manager.httpClient.newCall(request).execute()
        val raw = response.body?.string() ?: ""
        val cookies = response.headers.values("Set-Cookie")
        // A non-2xx status closes the response and throws with the status and raw body, e.g.
        // "appwrite anon session HTTP 429: ...".
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            throw Exception("appwrite anon session HTTP $code: $raw")
        }
        response.close()
        val json = manager.json.parseToJsonElement(raw).jsonObject
        val userId = json["userId"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("anon session: no userId")
        // An empty secret string in the body counts as missing, so the cookie path is tried next.
        val secret = json["secret"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
            ?: manager.parseSessionCookieFor(cookies)
            ?: throw Exception("anon session: no secret in body or Set-Cookie")
        // This runs only after both lookups succeed, so a throw above leaves the manager's stored
        // session untouched.
        manager.setUserId(userId)
        manager.setSessionSecret(secret)
        manager.storeAppwriteAuthFor(userId, secret)
        manager.sessionCooldown.onSessionCreated(secret)
        return userId
    }
}
