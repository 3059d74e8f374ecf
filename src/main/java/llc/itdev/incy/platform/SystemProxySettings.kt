package llc.itdev.incy.platform

object SystemProxySettings : ProxyController {

    /**
     * Every backend is wrapped in OwnedProxyController, so enable and disable all pass through it.
     */
    private val impl: ProxyController = OwnedProxyController(
        when {
            OsDetector.isMac -> MacSystemProxy
            OsDetector.isWindows -> WindowsSystemProxy
            else -> LinuxSystemProxy
        }
    )

    override fun enable(mixedPort: Int, customBypass: String) = impl.enable(mixedPort, customBypass)
    override fun disable() = impl.disable()

    /** At start: puts back an OS proxy that a crashed session left pointing at INCY. */
    fun restoreOnStartupIfStale() = when {
        OsDetector.isWindows -> WindowsSystemProxy.restoreOnStartupIfStale()
        OsDetector.isLinux -> LinuxSystemProxy.restoreOnStartupIfStale()
        else -> Unit
    }
}
