package llc.itdev.incy.service

/**
 * Remembers when a session secret was last confirmed; within [cooldownMillis] of that, the secret
 * is trusted without asking the server again.
 */
class Cooldown(private val cooldownMillis: Long) {
    @Volatile private var checkedSecret: String? = null
    @Volatile private var checkedAt: Long = 0L

    /**
     * Only the last marked secret can count; after reset none matches, as the stored one is null.
     */
    fun isCoolingDown(secret: String): Boolean =
        secret == checkedSecret && System.currentTimeMillis() - checkedAt < cooldownMillis

    fun markChecked(secret: String) {
        checkedSecret = secret
        checkedAt = System.currentTimeMillis()
    }

    /** A freshly created session counts as confirmed. */
    fun onSessionCreated(secret: String) = markChecked(secret)

    fun reset() {
        checkedSecret = null
        checkedAt = 0L
    }
}
