/*
 * Keeps credentials in the desktop keyring through the secret-tool command, or in owner-only files
 * under configDir/.secrets when it can't. Whether secret-tool exists is checked once, on first
 * use. Reads try the keyring and then the file. Deletes clear both. migrateToKeyring moves the
 * plaintext hwid and premium cache files into the keyring and removes them.
 */
package llc.itdev.incy.platform

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Абстракция для хранения учётных данных (HWID, токен premium) через
 * secret-tool (libsecret).
 * Fallback: файлы в <configDir>/.secrets с доступом только для владельца.
 */
internal object KeyringSecretStore : CredentialStore {

    /**
     * store, lookup and clear all pass this as the "application" attribute, so it must stay
     * identical across them or stored entries will not be found.
     */
    private const val SCHEMA = "llc.itdev.incy"

    // Кэш доступности secret-tool — проверяем один раз
    private val secretToolAvailable: Boolean by lazy {
        // Runs once, on the first call to any public method. If secret-tool is installed later in
        // the same process, the store keeps using files.
        checkSecretTool()
    }

    /**
     * Проверить: secret-tool доступен на системе.
     */
    private fun checkSecretTool(): Boolean {
        return try {
            val proc = ProcessBuilder("which", "secret-tool")
                .redirectErrorStream(true)
                .start()
            // An exit code of 0 means "which" found the command. An exception while launching
            // counts as unavailable.
            proc.waitFor() == 0
        } catch (_: Exception) { false }
    }

    /**
     * Сохранить секрет в keyring по ключу.
     */
    override fun store(key: String, value: String) {
        if (!secretToolAvailable) {
            storeInFile(key, value)
            return
        }
        storeInKeyring(key, value)
    }

    private fun storeInKeyring(key: String, value: String) {
        try {
            val proc = ProcessBuilder(
                "secret-tool", "store", "--label", "INCY $key",
                "application", SCHEMA, "key", key
            ).redirectErrorStream(true).start()
            // The secret goes through stdin rather than arguments. use closes the stream, which
            // ends secret-tool's input.
            proc.outputStream.use { it.write(value.toByteArray()); it.flush() }
            // Without a running Secret Service secret-tool fails; the value then goes to the file.
            if (proc.waitFor() != 0) storeInFile(key, value)
        } catch (_: Exception) {
            // Any exception, such as a failure to launch, also sends the value to the file.
            storeInFile(key, value)
        }
    }

    /**
     * Получить секрет из keyring по ключу.
     */
    override fun retrieve(key: String): String? {
        if (!secretToolAvailable) return retrieveFromFile(key)
        // The file is the second source because storeInKeyring may have written there when the
        // keyring failed.
        return retrieveFromKeyring(key) ?: retrieveFromFile(key)
    }

    private fun retrieveFromKeyring(key: String): String? {
        return try {
            val proc = ProcessBuilder(
                "secret-tool", "lookup",
                "application", SCHEMA, "key", key
            ).redirectErrorStream(true).start()
            // stderr is merged into this stream, so the text may be an error message. That is why
            // a result counts only with exit code 0.
            val value = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), 8192).readText().trim()
            val exit = proc.waitFor()
            if (exit == 0 && value.isNotEmpty()) value else null
        } catch (_: Exception) { null }
    }

    /**
     * Удалить секрет из keyring.
     */
    override fun delete(key: String) {
        if (!secretToolAvailable) { deleteFile(key); return }
        deleteFromKeyring(key)
        // The file is also removed because an earlier store may have fallen back to it. The exit
        // code of clear is ignored.
        deleteFile(key)
    }

    private fun deleteFromKeyring(key: String) {
        try {
            ProcessBuilder("secret-tool", "clear",
                "application", SCHEMA, "key", key
            ).redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
    }

    // ── File-based fallback (for systems without secret-tool) ──────────

    private fun getSecureFile(key: String): File {
        val dir = File(AppPaths.configDir, ".secrets")
        dir.mkdirs()
        // Each call first removes access for everyone and then grants it back to the owner only.
        // The return values are not checked.
        dir.setReadable(false, false); dir.setReadable(true, true)
        dir.setWritable(false, false); dir.setWritable(true, true)
        dir.setExecutable(false, false); dir.setExecutable(true, true)
        // The key is used directly as the file name.
        return File(dir, key)
    }

    private fun storeInFile(key: String, value: String) {
        try {
            val f = getSecureFile(key)
            f.writeText(value)
            f.setReadable(false, false); f.setReadable(true, true)
            f.setWritable(false, false); f.setWritable(true, true)
        } catch (_: Exception) {}
    }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val f = getSecureFile(key)
            // A missing, empty or whitespace-only file yields null.
            if (f.exists()) f.readText().trim().takeIf { it.isNotEmpty() } else null
        } catch (_: Exception) { null }
    }

    private fun deleteFile(key: String) {
        try { getSecureFile(key).delete() } catch (_: Exception) {}
    }

    /**
     * Перенести существующие HWID/токен из plaintext в keyring.
     */
    override fun migrateToKeyring() {
        // Without secret-tool the plaintext files stay where they are.
        if (!secretToolAvailable) return

        val hwidFile = File(AppPaths.configDir, ".hwid")
        if (hwidFile.exists()) {
            val hwid = hwidFile.readText().trim()
            if (hwid.isNotEmpty()) {
                // storeInKeyring may fall back to a file, but the plaintext file is deleted either
                // way.
                storeInKeyring("hwid", hwid)
                hwidFile.delete()
            }
        }
        val tokenFile = File(AppPaths.configDir, "premium_config_cache.json")
        if (tokenFile.exists()) {
            val token = tokenFile.readText().trim()
            if (token.isNotEmpty()) {
                // The token is stored under "premium_cache", not under its file name.
                storeInKeyring("premium_cache", token)
                tokenFile.delete()
            }
        }
    }
}
