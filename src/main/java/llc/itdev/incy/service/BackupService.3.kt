package llc.itdev.incy.service

import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.local.PreferencesManager

class BackupService(private val preferences: PreferencesManager) {
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    private val messageFlow = MutableSharedFlow<String>()

    private class BackupException : Exception()

    suspend fun encrypt(password: String?): String =
        encryptToJson(createBackupJson().toByteArray(Charsets.UTF_8), password)

    suspend fun writeBackupFile(file: File, password: String?): Result<File> = runCatching {
        val payload = encrypt(password)
        file.parentFile?.mkdirs()
        file.writeText(payload)
        file
    }

    suspend fun createDeepLink(password: String?): Pair<String?, Int> {
        val payload = createBackupJson().toByteArray(Charsets.UTF_8)
        // The limit is checked against the plain JSON size before encryption and compression, and
        // that size is returned either way so the caller can report it.
        if (payload.size > MAX_DEEP_LINK_BYTES) return null to payload.size
        val encrypted = encryptToJson(payload, password).toByteArray(Charsets.UTF_8)
        val packed = gzip(encrypted)
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(packed)
        return "$DEEP_LINK_PREFIX$data" to payload.size
    }

    fun parseDeepLink(link: String): String? {
        val trimmed = link.trim()
        if (!trimmed.startsWith(DEEP_LINK_PREFIX, ignoreCase = true)) return null
        // Query string, fragment and surrounding slashes are removed so a link that gained "?x=1"
        // or a trailing '/' still decodes.
        val data = trimmed.substring(DEEP_LINK_PREFIX.length)
            .substringBefore('?')
            .substringBefore('#')
            .trim('/')
        if (data.isEmpty()) return null
        return try {
            // Converts to the standard alphabet and restores padding to a multiple of four, e.g.
            // 10 characters get 2 '=' and 12 get none.
            val padded = data
                .replace('-', '+')
                .replace('_', '/')
                .let { value -> value + "=".repeat((4 - value.length % 4) % 4) }
            // Fall back to the standard alphabet with restored padding if URL-safe decoding fails
            val bytes = runCatching { Base64.getUrlDecoder().decode(data) }
                .getOrElse { Base64.getDecoder().decode(padded) }
            // The decoded bytes are treated as gzip data, so a link that is valid Base64 but not
            // compressed fails here and is reported as null.
            gunzip(bytes).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            System.err.println("[BackupService] Failed to parse deep link: ${e.message}")
            null
        }
    }

    fun importBackup(input: String, password: String? = null): RestoreResult {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return RestoreResult.Invalid
        val wrapper = parseWrapper(trimmed)
        return if (wrapper != null) {
            // A password-mode wrapper with no password returns NeedsPassword before any decryption
            // is tried, so it is never reported as WrongPassword.
            if (wrapper.mode == "password" && password.isNullOrEmpty()) {
                return RestoreResult.NeedsPassword
            }
            val decrypted = try {
                decryptWrapper(wrapper, password)
            } catch (_: BackupException) {
                return RestoreResult.WrongPassword
            } catch (e: Exception) {
                System.err.println("[BackupService] Failed to decrypt wrapper: ${e.message}")
                return RestoreResult.Invalid
            }
            try {
                RestoreResult.Payload(json.decodeFromString<BackupPayload>(decrypted))
            } catch (e: Exception) {
                System.err.println("[BackupService] Failed to parse decrypted payload: ${e.message}")
                RestoreResult.Invalid
            }
        } else {
            try {
                RestoreResult.Payload(json.decodeFromString<BackupPayload>(trimmed))
            } catch (_: Exception) {
                RestoreResult.Invalid
            }
        }
    }

    suspend fun postMessage(message: String) {
        messageFlow.emit(message)
    }

    companion object {
        private const val DEEP_LINK_PREFIX = "incy://backup/"
        private const val MAX_DEEP_LINK_BYTES = 2048
        /**
         * SimpleDateFormat is not thread-safe, and this shared instance is used by every call to
         * backupFileName.
         */
        private val fileDateFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

        @JvmStatic
        fun backupFileName(): String = "incy-backup-" + fileDateFormat.format(Date()) + ".json"
    }
}
