/*
 * Forwards notifications to WindowsNotifier on Windows and LinuxNotifier on every other OS.
 */
package llc.itdev.incy.platform

object DesktopNotifier : UserNotifier by if (OsDetector.isWindows) WindowsNotifier else LinuxNotifier
