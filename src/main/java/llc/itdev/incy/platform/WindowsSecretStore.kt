/*
 * Keeps secrets as one file per key in a .secrets folder under the config dir, encrypted with
 * DPAPI through WindowsNative and stored as Base64. When encryption returns null the value is
 * written as plain text, and retrieve returns the stored text unchanged whenever it cannot be
 * decrypted, so plain and encrypted files both read back. migrateToKeyring moves two legacy files
 * into the store and then encrypts any plain entries already there.
 */
package llc.itdev.incy.platform

import java.io.File
import java.util.Base64

object WindowsSecretStore : CredentialStore {

    override fun store(key: String, value: String) {
        val encrypted = dpapiEncrypt(value)
        if (encrypted != null) {
            storeInFile(key, encrypted)
        } else {
            storeInFile(key, value)
        }
    }

    /**
     * Stored text that fails to decrypt is returned as-is, which is how plain-text entries are
     * read.
     */
    override fun retrieve(key: String): String? {
        val value = retrieveFromFile(key) ?: return null
        val decrypted = dpapiDecrypt(value)
        return decrypted ?: value
    }

    override fun delete(key: String) {
        deleteFile(key)
    }

    override fun migrateToKeyring() {
        // Each legacy file is deleted only after its non-empty content has been handed to store.
        val hwidFile = File(AppPaths.configDir, ".hwid")
        if (hwidFile.exists()) {
            val value = hwidFile.readText().trim()
            if (value.isNotEmpty()) {
                store("hwid", value)
                hwidFile.delete()
            }
        }

        val cacheFile = File(AppPaths.configDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            val value = cacheFile.readText().trim()
            if (value.isNotEmpty()) {
                store("premium_cache", value)
                cacheFile.delete()
            }
        }

        migrateExistingSecrets()
    }

    private fun migrateExistingSecrets() {
        val dir = File(AppPaths.configDir, ".secrets")
        if (!dir.exists()) return
        (dir.listFiles() ?: emptyArray()).forEach { file ->
            val raw = file.readText().trim()
            if (raw.isEmpty()) return@forEach
            // Entries that already decrypt are skipped, so running the migration again changes
            // nothing.
            if (dpapiDecrypt(raw) != null) return@forEach
            val encrypted = dpapiEncrypt(raw)
            if (encrypted != null) {
                file.writeText(encrypted)
            }
        }
    }

    private fun dpapiEncrypt(plaintext: String): String? {
        val encrypted = WindowsNative.dpapiProtect(plaintext.toByteArray(Charsets.UTF_8)) ?: return null
        return Base64.getEncoder().encodeToString(encrypted)
    }

    /**
     * Text that is not valid Base64 gives null instead of an exception.
     */
    private fun dpapiDecrypt(encrypted: String): String? {
        return try {
            val decoded = Base64.getDecoder().decode(encrypted)
            val decrypted = WindowsNative.dpapiUnprotect(decoded) ?: return null
            String(decrypted, Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Every call creates the folder if needed and reapplies the permission restriction before the
     * key is used directly as the file name.
     */
    private fun secureFile(key: String): File {
        val dir = File(AppPaths.configDir, ".secrets")
        dir.mkdirs()
        OsDetector.restrictWindowsPermissions(dir.absolutePath, "(OI)(CI)")
        return File(dir, key)
    }

    private fun storeInFile(key: String, value: String) {
        try { secureFile(key).writeText(value) } catch (_: Exception) { }
    }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val f = secureFile(key)
            // Content is trimmed, and an empty file counts as no value.
            if (f.exists()) f.readText().trim().ifEmpty { null } else null
        } catch (_: Exception) { null }
    }

    private fun deleteFile(key: String) {
        try { secureFile(key).delete() } catch (_: Exception) { }
    }
}
