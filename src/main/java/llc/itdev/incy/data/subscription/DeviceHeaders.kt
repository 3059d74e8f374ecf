package llc.itdev.incy.data.subscription

import okhttp3.Request

/** Device identification headers of a subscription request. */
object DeviceHeaders {
    /** Adds the device's OS, OS version and platform, and the hardware id when one is given. */
    fun addDeviceHeaders(builder: Request.Builder, hwid: String?, osName: String, osVersion: String, platform: String) {
        // A null or empty hwid sends no x-hwid header at all, rather than an empty one. header()
        // replaces any earlier value with the same name.
        if (!hwid.isNullOrEmpty()) builder.header("x-hwid", hwid)
        builder.header("x-device-os", osName)
        builder.header("x-ver-os", osVersion)
        builder.header("x-device-model", platform)
    }
}
