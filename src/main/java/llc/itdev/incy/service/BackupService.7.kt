package llc.itdev.incy.service

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class BackupService {
    // Encrypted wrapper. AES key = 32 bytes.
    //  - key mode:      built-in key, no password needed to restore.
    //  - password mode: PBKDF2WithHmacSHA256(pw, salt, 100_000 iters, 256 bits).
    private data class EncryptedWrapper(
        val mode: String,           // "key" or "password"
        val iv: ByteArray,          // 12 bytes
        val salt: ByteArray?,       // null when mode = "key"
        val data: ByteArray,        // AES-GCM ciphertext + 16-byte tag
    ) {
        /**
         * Byte arrays are printed by content, since the default data-class toString shows only
         * array identities.
         */
        override fun toString(): String =
            "Wrapper(mode=$mode, iv=${iv.contentToString()}, salt=${salt.contentToString()}, data=${data.contentToString()})"
    }

    // Thrown when a password-protected backup has no password or a wrong one.
    private class BackupException : Exception()

    private val json: Json =
        Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    private val jsonCompact: Json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    // Returns null when the text is not a version-1 wrapper with valid fields.
    private fun parseWrapper(text: String): EncryptedWrapper? {
        val el = (try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            null
        }) ?: return null
        // A missing or non-integer version rejects the text, so plain unwrapped JSON is not taken
        // for a wrapper.
        val version = (el["incyBackup"] as? JsonPrimitive)?.intOrNull ?: return null
        if (version != 1) return null
        val mode = (el["mode"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (mode != "key" && mode != "password") return null
        val iv = (el["iv"] as? JsonPrimitive)?.contentOrNull
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?: return null
        val data = (el["data"] as? JsonPrimitive)?.contentOrNull
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?: return null
        // Key-mode wrappers get a null salt even if the JSON carries one.
        val salt = if (mode == "password") {
            val s = (el["salt"] as? JsonPrimitive)?.contentOrNull ?: return null
            runCatching { Base64.getDecoder().decode(s) }.getOrNull() ?: return null
        } else null
        return EncryptedWrapper(mode = mode, iv = iv, salt = salt, data = data)
    }

    // Encrypts with a password-derived key when a non-empty password is given, else with the built-in key.
    private fun encryptToJson(plain: ByteArray, password: String?): String {
        // A fresh random 12-byte IV per backup; reusing an IV with the same key would break GCM.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // Null and "" both select key mode, so a backup made with an empty password restores with
        // no password.
        val usePassword = !password.isNullOrEmpty()
        // A new 16-byte salt per backup gives each backup its own derived key, even for the same
        // password.
        val saltBytes: ByteArray? = if (usePassword) ByteArray(16).also { SecureRandom().nextBytes(it) } else null
        val keyBytes = if (usePassword) {
            deriveKey(password!!, saltBytes!!)
        } else {
            Base64.getDecoder().decode("BACKUP_KEY_BASE64_PLACEHOLDER")
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Tag length 128 bits, so data holds the ciphertext plus a 16-byte tag, which
        // decryptWrapper must match.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plain)

        // A linked map keeps the written field order: incyBackup, mode, salt, iv, data.
        val fields = linkedMapOf<String, JsonElement>(
            "incyBackup" to JsonPrimitive(1),
            "mode" to JsonPrimitive(if (usePassword) "password" else "key"),
        )
        // Salt is written only in password mode; parseWrapper requires it there and ignores it
        // otherwise.
        if (saltBytes != null) fields["salt"] = JsonPrimitive(Base64.getEncoder().encodeToString(saltBytes))
        fields["iv"] = JsonPrimitive(Base64.getEncoder().encodeToString(iv))
        fields["data"] = JsonPrimitive(Base64.getEncoder().encodeToString(ciphertext))
        return json.encodeToString(JsonObject.serializer(), JsonObject(fields))
    }

    private fun decryptWrapper(wrapper: EncryptedWrapper, password: String?): String {
        val keyBytes = if (wrapper.mode == "password") {
            // An empty password still reaches deriveKey here, although encryptToJson treats an
            // empty password as key mode.
            if (password == null) throw BackupException()
            deriveKey(password, wrapper.salt ?: error("Missing salt"))
        } else {
            Base64.getDecoder().decode("BACKUP_KEY_BASE64_PLACEHOLDER")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, wrapper.iv))
        // GCM checks the tag before returning any plaintext, so a wrong key or altered data fails
        // here instead of yielding garbage.
        val plain = try {
            cipher.doFinal(wrapper.data)
        } catch (e: AEADBadTagException) {
            // In password mode a bad tag is reported as a wrong password; in key mode it means
            // corrupt or foreign data, so the original error is rethrown.
            if (wrapper.mode == "password") throw BackupException() else throw e
        }
        return String(plain, Charsets.UTF_8)
    }

    private fun deriveKey(password: String, salt: ByteArray): ByteArray {
        val chars = password.toCharArray()
        // 100_000 iterations and 256 bits give a 32-byte AES-256 key; changing either makes old
        // password backups unreadable.
        val spec = PBEKeySpec(chars, salt, 100_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    private fun gzip(input: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream, which writes the gzip trailer before the bytes are read out.
        GZIPOutputStream(out).use { it.write(input) }
        return out.toByteArray()
    }

    private fun gunzip(input: ByteArray): ByteArray =
        GZIPInputStream(ByteArrayInputStream(input)).use { it.readBytes() }

    // Puts supported primitive values into the map; nulls, empty strings and other types are skipped.
    private fun putJsonValue(map: MutableMap<String, JsonElement>, key: String, value: Any?) {
        when (value) {
            null -> Unit
            is Boolean -> map[key] = JsonPrimitive(value)
            is Int -> map[key] = JsonPrimitive(value)
            is Long -> map[key] = JsonPrimitive(value)
            is Double -> map[key] = JsonPrimitive(value)
            is Float -> map[key] = JsonPrimitive(value.toDouble())
            is String -> if (value.isNotEmpty()) map[key] = JsonPrimitive(value)
            else -> Unit
        }
    }
}
