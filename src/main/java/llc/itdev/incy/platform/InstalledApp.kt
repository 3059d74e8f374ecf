/*
 * Holds an application's name, executable path and an optional icon string, which is null when
 * absent.
 */
package llc.itdev.incy.platform

public data class InstalledApp(val name: String, val executablePath: String, val icon: String? = null)
