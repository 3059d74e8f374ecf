package llc.itdev.incy.platform

// On Windows, sets the system property `javax.accessibility.assistive_technologies`
// to the AccessBridge class name so that Java activates the Windows Access
// Bridge. Nothing is done if the property is already set or the AccessBridge
// class is not available.
internal object AccessBridgeActivator {

    private const val ASSISTIVE_TECH_PROP = "javax.accessibility.assistive_technologies"
    private const val ACCESS_BRIDGE_CLASS = "com.sun.java.accessibility.AccessBridge"

    fun activateIfNeeded() {
        if (!OsDetector.isWindows) return
        val current = System.getProperty(ASSISTIVE_TECH_PROP)
        // An existing value, even an empty one, is left untouched so a user setting wins.
        if (current != null) return

        val present = runCatching {
            // Passing false only checks presence without running the class's static initialisers.
            Class.forName(ACCESS_BRIDGE_CLASS, false, javaClass.classLoader)
            true
        }.getOrDefault(false)
        if (!present) return

        // A security manager may refuse the write; that failure is ignored.
        runCatching {
            System.setProperty(ASSISTIVE_TECH_PROP, ACCESS_BRIDGE_CLASS)
        }
    }
}
