package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger

/**
 * Windows autostart state: the Run value in [registry] for a normal start, or the elevated
 * [startupTask] when INCY runs as administrator. No entry is written without a verified
 * [executable]; the legacy "INCY" task is removed whenever it is found.
 */
internal class AutostartRegistration(
    private val registry: SingleValueStore,
    private val executable: () -> String?,
    private val legacyEntryExists: () -> Boolean,
    private val deleteLegacy: () -> Unit,
    private val startupTask: ElevatedStartupTask,
    private val getElevationStatus: () -> Boolean,
) : AutostartController {

    /**
     * The quoted path keeps spaces intact, e.g. "C:\Program Files\INCY\incy.exe" --autostart.
     */
    private fun command(exe: String) = "\"$exe\" --autostart"

    override fun isEnabled(): Boolean {
        val exe = executable() ?: return false
        // A Run value for another path counts as disabled; a task check that throws counts as no
        // match.
        return registry.read() == command(exe) || runCatching { startupTask.matches(exe) }.getOrDefault(false)
    }

    override fun enable() = register(allowPrompt = true)

    private fun register(allowPrompt: Boolean) {
        val exe = executable() ?: run {
            AppLogger.warn(TAG, "No packaged launcher; autostart not written")
            return
        }
        // Legacy entries go before any new one is written.
        removeLegacy()
        if (getElevationStatus()) {
            // An elevated INCY can only be started at logon by the elevated task.
            startupTask.install(exe, allowPrompt)
            registry.delete()
        } else {
            registry.write(command(exe))
        }
    }

    override fun disable() {
        // Disable clears every kind of entry regardless of elevation.
        registry.delete()
        startupTask.remove()
        removeLegacy()
    }

    /** Makes the registered state match [requested] without prompting for approval. */
    fun reconcile(requested: Boolean) {
        try {
            removeLegacy()
            when {
                // Never prompts; failures are logged and not thrown.
                requested && !isEnabled() -> register(allowPrompt = false)
                !requested && isEnabled() -> disable()
            }
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Autostart reconcile failed: ${e.message}")
        }
    }

    private fun removeLegacy() {
        // A failed existence check is treated as no legacy entry.
        if (runCatching(legacyEntryExists).getOrDefault(false)) deleteLegacy()
    }

    private companion object {
        const val TAG = "Autostart"
    }
}
