package llc.itdev.incy.platform

object PlatformSecretStore2 : SecretStore {

    /**
     * Chosen once when the object is first touched; the OS cannot change afterwards.
     */
    private val delegate: SecretStore = when {
        OsDetector.isMac() -> PlatformSecretStore
        OsDetector.isWindows() -> WindowsSecretStore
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
