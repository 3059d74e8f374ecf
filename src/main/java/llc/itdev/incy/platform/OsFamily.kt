/*
 * The three host families OsDetector.current chooses from; any unmatched os.name becomes LINUX.
 */
package llc.itdev.incy.platform

enum class OsFamily { LINUX, WINDOWS, MAC }
