package llc.itdev.incy.platform

/**
 * The secret store for this OS: the keychain on macOS, DPAPI files on Windows, the Secret Service
 * (secret-tool) elsewhere.
 */
object PlatformSecretStore : CredentialStore {

    /**
     * Chosen once when the object is first touched; the OS cannot change afterwards.
     */
    private val delegate: CredentialStore = when {
        OsDetector.isMac -> MacSecretStore
        OsDetector.isWindows -> WindowsSecretStore
        else -> KeyringSecretStore
    }

    override fun store(key: String, value: String) = delegate.store(key, value)
    override fun retrieve(key: String): String? = delegate.retrieve(key)
    override fun delete(key: String) = delegate.delete(key)
    /**
     * Forwarded as is, so its effect depends entirely on the chosen backend.
     */
    override fun migrateToKeyring() = delegate.migrateToKeyring()
}
