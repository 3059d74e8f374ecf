package llc.itdev.incy.platform

import kotlinx.coroutines.sync.Mutex

/**
 * Picks the OS autostart by OS once; macOS has none, so there it does nothing.
 */
object AutostartManager : AutostartController {
    /** Held by every autostart update so that they never overlap. */
    val updateMutex = Mutex()

    /**
     * Chosen once at first use; on other systems every call does nothing and isEnabled is false.
     */
    private val impl: AutostartController? = when (OsDetector.current) {
        OsFamily.WINDOWS -> WindowsAutostartManager
        OsFamily.LINUX -> LinuxAutostart
        else -> null
    }

    override fun isEnabled(): Boolean = impl?.isEnabled() ?: false

    override fun enable() {
        impl?.enable()
    }

    override fun disable() {
        impl?.disable()
    }

    /** Makes the registered autostart match the [requested] setting, replacing legacy entries. */
    fun migrateIfNeeded(requested: Boolean) {
        when (impl) {
            null -> Unit
            // Windows goes through its legacy migration instead of the plain comparison.
            WindowsAutostartManager -> WindowsAutostartManager.migrateLegacyEntry(requested)
            else -> if (requested != impl.isEnabled()) {
                if (requested) impl.enable() else impl.disable()
            }
        }
    }
}
