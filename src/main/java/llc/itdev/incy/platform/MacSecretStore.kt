package llc.itdev.incy.platform

import java.io.File

/**
 * Stores secrets in the keychain through the `security` command, falling back to
 * owner-only files in the config directory's `.secrets` folder.
 */
object MacSecretStore : CredentialStore {

    /**
     * Keychain items are keyed by this service plus the caller's key as the account, so the same
     * key always maps to one entry.
     */
    private const val SERVICE = "llc.itdev.incy"

    override fun store(key: String, value: String) {
        // Any keychain failure, whether a missing tool, a thrown exception or a nonzero exit,
        // falls through to the file store below, so a value is still written.
        try {
            // Delete existing
            ProcessBuilder("security", "delete-generic-password",
                "-s", SERVICE, "-a", key)
                .redirectErrorStream(true).start().waitFor()
            // Add new
            val process = ProcessBuilder(
                "security", "-i"
            ).redirectErrorStream(true).start()
            // The command goes through stdin so the value never appears in the process arguments.
            process.outputStream.bufferedWriter().use {
                it.write("add-generic-password -s ${quoteArg(SERVICE)} -a ${quoteArg(key)} " +
                    "-w ${quoteArg(value)} -U\n") // -U updates if exists
            }
            process.inputStream.bufferedReader().readText()
            // The exit code is only readable after waitFor; exitValue would throw if the process
            // were still running. Interactive mode may exit 0 on failure, so the entry is read back.
            process.waitFor()
            if (process.exitValue() == 0 && retrieve(key) == value) return
        } catch (_: Exception) {}
        // Reached on any keychain failure, leaving the value in a plain file under .secrets.
        storeInFile(key, value)
    }

    /**
     * Keychain first, then file; an empty keychain result counts as missing so a file copy can
     * still be found.
     */
    override fun retrieve(key: String): String? {
        try {
            val process = ProcessBuilder("security", "find-generic-password",
                "-s", SERVICE, "-a", key, "-w")
                .redirectErrorStream(true).start()
            // Read output before waitFor so a full pipe cannot block the child; stderr is merged,
            // so only exit code 0 makes the text a secret.
            val output = process.inputStream.bufferedReader().readText().trim()
            val exitCode = process.waitFor()
            if (exitCode == 0 && output.isNotEmpty()) return output
        } catch (_: Exception) {}
        return retrieveFromFile(key)
    }

    /**
     * Removes both copies because store may have written either one; failures are ignored.
     */
    override fun delete(key: String) {
        try {
            ProcessBuilder("security", "delete-generic-password",
                "-s", SERVICE, "-a", key)
                .redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
        deleteFile(key)
    }

    /**
     * Each legacy file is deleted right after store returns, and an empty file is left in place.
     */
    override fun migrateToKeyring() {
        // Migrate existing .hwid file
        val hwidFile = File(AppPaths.configDir, ".hwid")
        if (hwidFile.exists()) {
            val hwid = hwidFile.readText().trim()
            if (hwid.isNotEmpty()) {
                store("hwid", hwid)
                hwidFile.delete()
            }
        }
        // Migrate existing premium_config_cache.json
        val cacheFile = File(AppPaths.configDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            val cache = cacheFile.readText().trim()
            if (cache.isNotEmpty()) {
                store("premium_cache", cache)
                cacheFile.delete()
            }
        }
    }

    private fun quoteArg(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    // ── File-based fallback ──

    private fun getSecureFile(key: String): File {
        // Permissions are reapplied on every call, so a directory made earlier with looser bits
        // gets tightened again.
        val secretsDir = File(AppPaths.configDir, ".secrets")
        secretsDir.mkdirs()
        // Clearing for everyone and then granting to the owner leaves owner-only access on POSIX.
        secretsDir.setReadable(false, false)
        secretsDir.setReadable(true, true)
        secretsDir.setWritable(false, false)
        secretsDir.setWritable(true, true)
        secretsDir.setExecutable(false, false)
        secretsDir.setExecutable(true, true)
        // The key is used directly as the file name.
        return File(secretsDir, key)
    }

    private fun storeInFile(key: String, value: String) {
        try {
            val file = getSecureFile(key)
            // The file is written before its permissions are narrowed, so it briefly carries the
            // default mode.
            file.writeText(value)
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
        } catch (_: Exception) {}
    }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val file = getSecureFile(key)
            if (file.exists()) {
                // Trimmed to match retrieve; empty content reads as null.
                file.readText().trim().ifEmpty { null }
            } else null
        } catch (_: Exception) {
            null
        }
    }

    private fun deleteFile(key: String) {
        try {
            getSecureFile(key).delete()
        } catch (_: Exception) {}
    }
}
