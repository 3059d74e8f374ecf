/*
 * Singleton that delegates the AppDirectories members to a WindowsAppPaths instance.
 */
package llc.itdev.incy.platform

object WindowsPaths : AppDirectories by WindowsAppPaths()
