package llc.itdev.incy.platform

/**
 * Starts INCY with the user's session when enabled.
 */
interface AutostartController {
    /**
     * isEnabled reports the OS registration, not the stored preference.
     */
    fun isEnabled(): Boolean
    fun enable()
    fun disable()
}
