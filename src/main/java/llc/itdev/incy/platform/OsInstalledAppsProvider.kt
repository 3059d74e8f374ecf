package llc.itdev.incy.platform

/**
 * Dispatches to the correct [InstalledAppsProvider] implementation based on the current OS.
 */
object OsInstalledAppsProvider :
    InstalledAppsProvider by if (OsDetector.isWindows) {
        /**
         * The choice is made once, when the object is initialised, and stays fixed.
         */
        InstalledAppScanner()
    } else if (OsDetector.isMac) {
        MacAppScanner()
    } else {
        DesktopAppScanner()
    }
