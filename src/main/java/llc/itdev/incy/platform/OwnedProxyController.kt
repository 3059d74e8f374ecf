package llc.itdev.incy.platform

/**
 * Wraps a real ProxyController so disable() becomes a no-op unless enable() was called
 * in this session (i.e. incy set the proxy).
 */
class OwnedProxyController(private val delegate: ProxyController) : ProxyController {
    private var owned = false

    @Synchronized
    override fun enable(mixedPort: Int, customBypass: String) {
        // Ownership is set before delegating, so a failed enable still lets disable clean up.
        owned = true
        delegate.enable(mixedPort, customBypass)
    }

    @Synchronized
    override fun disable() {
        // A proxy this session never set is left untouched.
        if (!owned) return
        delegate.disable()
        // Reset only after delegate.disable returns, so a throw leaves it owned for a retry.
        owned = false
    }
}
