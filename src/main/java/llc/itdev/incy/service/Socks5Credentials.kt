/*
 * Supplies SOCKS5 credentials, keeping the username in PreferencesManager and the password in
 * PlatformSecretStore under a single key. Callers can reuse the stored pair, read it without side
 * effects, or force a fresh random pair that replaces it.
 */
package llc.itdev.incy.service

import java.security.SecureRandom
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.platform.PlatformSecretStore

class Socks5Credentials(
    private val prefs: PreferencesManager
) {
    /**
     * Reuses the stored pair only when both parts are non-empty; if either is missing, a new pair
     * is generated and saved.
     */
    suspend fun loadOrCreateCredentials(): Pair<String, String> {
        val existingUser = prefs.socks5UsernameFlow().first()
        val existingPass = PlatformSecretStore.retrieve(PASSWORD_KEY)
        if (existingUser.isNotEmpty() && !existingPass.isNullOrEmpty()) {
            return existingUser to existingPass
        }
        return generateCredentials()
    }

    /**
     * Always generates and stores a new pair, replacing any existing one.
     */
    suspend fun getCredentials(): Pair<String, String> {
        return generateCredentials()
    }

    suspend fun readCredentials(): Pair<String, String>? {
        val existingUser = prefs.socks5UsernameFlow().first()
        val existingPass = PlatformSecretStore.retrieve(PASSWORD_KEY)
        if (existingUser.isNotEmpty() && !existingPass.isNullOrEmpty()) {
            return existingUser to existingPass
        }
        return null
    }

    /**
     * Four random bytes give an eight-digit hex username such as incy_0a1b2c3d, and sixteen bytes
     * give a 32-digit password. %02x renders a negative byte such as -1 as ff, so each byte yields
     * exactly two characters.
     */
    private suspend fun generateCredentials(): Pair<String, String> {
        val rng = SecureRandom()
        val userRaw = ByteArray(4)
        val passRaw = ByteArray(16)
        rng.nextBytes(userRaw)
        rng.nextBytes(passRaw)

        val username = "incy_${userRaw.toHex()}"
        val password = passRaw.toHex()

        // The password goes first: the screen rereads the pair when the stored user changes.
        PlatformSecretStore.store(PASSWORD_KEY, password)
        prefs.setSocks5Username(username)

        return username to password
    }

    private fun ByteArray.toHex(): String = joinToString("") { it.toHex() }
    private fun Byte.toHex(): String = String.format("%02x", this)

    companion object {
        private const val PASSWORD_KEY = "socks5_password"
    }
}
