/*
 * Stores, fetches and deletes string values by key, and can migrate them to a keyring.
 */
package llc.itdev.incy.platform

interface CredentialStore {
    fun store(key: String, value: String)
    fun retrieve(key: String): String?
    fun delete(key: String)
    fun migrateToKeyring()
}
