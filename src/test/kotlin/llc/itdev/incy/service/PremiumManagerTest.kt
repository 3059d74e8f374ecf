/*
 * Checks that PremiumManager registers a device by first opening an anonymous session and then
 * calling the register-device function. That call carries the session secret in a cookie and a
 * SHA-256 hash of the subscription domain in its payload. A local HttpServer answers both
 * endpoints, and the incy.maker.url property points the manager at it. The stored appwrite_auth
 * secret is deleted before the run so it starts without a session, and deleted again afterwards.
 */
package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import llc.itdev.incy.platform.PlatformSecretStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PremiumManagerTest {
    @Test
    fun `the device is registered with an anonymous session at the maker's server`() = runBlocking {
        val registrations = mutableListOf<String>()
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun reply(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
            val bytes = body.toByteArray()
            // Both handlers answer 201 with an exact length, and closing the body through use
            // completes the exchange.
            exchange.sendResponseHeaders(201, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.createContext("/v1/account/sessions/anonymous") { reply(it, """{"userId":"user-1","secret":"secret-1"}""") }
        // The cookie and the raw body are joined by one space, and the split further down uses
        // limit 2 because the JSON body may itself contain spaces.
        server.createContext("/v1/functions/register-device/executions") { exchange ->
            registrations += exchange.requestHeaders.getFirst("Cookie") + " " + exchange.requestBody.readBytes().decodeToString()
            reply(exchange, """{"responseStatusCode":200,"responseBody":"{}"}""")
        }
        server.start()
        // The old value is kept so the finally block restores it, or clears the property if it was
        // unset.
        val previous = System.getProperty("incy.maker.url")
        System.setProperty("incy.maker.url", "http://127.0.0.1:${server.address.port}")
        PlatformSecretStore.delete("appwrite_auth")
        try {
            assertTrue(PremiumManager().registerDeviceThrottled("Provider.Test").isSuccess)
            assertEquals(1, registrations.size)
            val (cookie, body) = registrations.single().split(" ", limit = 2)
            assertEquals("a_session_appwrite-project-id=secret-1", cookie)
            // The request's "body" field is a string that holds JSON, so it is parsed twice.
            val payload = Json.parseToJsonElement(
                Json.parseToJsonElement(body).jsonObject["body"]!!.jsonPrimitive.content
            ).jsonObject
            // The expected hash is of the lowercased domain: "Provider.Test" becomes
            // "provider.test", written as 64 lowercase hex digits, two per byte.
            val hash = MessageDigest.getInstance("SHA-256").digest("provider.test".toByteArray())
                .joinToString("") { "%02x".format(it) }
            assertEquals(hash, payload["subscriptionDomainHash"]!!.jsonPrimitive.content)
        } finally {
            PlatformSecretStore.delete("appwrite_auth")
            if (previous == null) System.clearProperty("incy.maker.url") else System.setProperty("incy.maker.url", previous)
            server.stop(0)
        }
    }
}
