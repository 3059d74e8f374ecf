/*
 * Checks a session cookie against the account endpoint and maps every outcome to a SyncResult
 * instead of throwing. Each early return closes the response first. Network, parsing and other
 * exceptions all become TransportError.
 */
package llc.itdev.incy.service

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.service.PremiumManager.SyncResult
import okhttp3.Request

/**
 * Session verify: GET /v1/account (401 => SignedOut, $id present => Ok(userId),
 * anything else => TransportError).
 */
internal class SessionVerify(
    private val sessionCookie: String,
    private val manager: PremiumManager,
) {
    suspend fun run(): SyncResult {
        return try {
            val request = Request.Builder()
                .url(MakerServer.url("/v1/account"))
                .header("X-Appwrite-Project", "appwrite-project-id")
                .header("Cookie", PremiumManager.cookieHeader(sessionCookie))
                .get()
                .build()
            val response = manager.httpClient.newCall(request).execute()
            // A 401 is tested before isSuccessful so a rejected session is told apart from other
            // HTTP failures.
            if (response.code == 401) {
                response.close()
                return SyncResult.SignedOut
            }
            if (!response.isSuccessful) {
                val code = response.code
                response.close()
                return SyncResult.TransportError("appwrite verify HTTP $code")
            }
            val raw = response.body?.string() ?: ""
            response.close()
            val json = manager.json.parseToJsonElement(raw).jsonObject
            // The dollar sign is escaped, so the key is the literal "$id" rather than a string
            // template.
            val userId = json["\$id"]?.jsonPrimitive?.contentOrNull
            if (userId != null) SyncResult.Ok(userId)
            else SyncResult.TransportError("appwrite verify: no \$id")
        } catch (e: Exception) {
            // A null exception message falls back to fixed text, so the error always has a
            // description.
            SyncResult.TransportError(e.message ?: "appwrite verify failed")
        }
    }
}
