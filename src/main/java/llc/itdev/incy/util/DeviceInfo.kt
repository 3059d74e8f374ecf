package llc.itdev.incy.util

/**
 * Device information used to build the user agent and platform strings.
 */
data class DeviceInfo(
    private val hwid: String,
    val osName: String,
    val osVersion: String,
    private val arch: String,
    val appVersion: String,
) {
    /**
     * Combines OS name and architecture, e.g. "Linux amd64".
     */
    val platform: String get() = "$osName $arch"

    fun buildUserAgent(): String {
        val platform = osName.lowercase()
        // Falls back to "2.1.0" when java.vm.version is absent.
        return "INCY/$appVersion/$platform Dalvik/${System.getProperty("java.vm.version") ?: "2.1.0"}"
    }
}
