/*
 * Declares the native functions that JNA binds when NativeLibLoader loads the library. They cover
 * memory tuning, asset tools and ping, Xray control, and three tunnel backends, each started with
 * a TUN file descriptor and a config string. Functions returning Pointer? hand back native
 * strings, which NativeLibLoader.readStringAndFree decodes as UTF-8 and releases through the freer
 * it is given. LongByReference parameters are out-parameters: native code writes into them during
 * the call, and the caller reads their values afterwards.
 */
package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

interface IncycoreLib : Library {
    /**
     * Takes a string pointer returned by one of the functions below; after the pointer is released
     * it must not be read again.
     */
    fun IncycoreFreeString(value: Pointer)

    // Memory
    fun IncycoreInitMemory()
    fun IncycoreMemorySetLimit(maxBytes: Long)
    fun IncycoreMemorySetGCPercent(percent: Int)
    fun IncycoreReleaseMemory()

    // Assets, Tools and Ping
    fun IncycoreSetAssetsPath(path: String)
    fun IncycoreCutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): Pointer?
    fun IncycoreValidateAssets(assetsDir: String?): Pointer?
    fun IncycorePingProxy(timeout: Int, testURL: String, proxy: String, delayOut: LongByReference): Pointer?
    fun IncycorePingConfig(configJSON: String, timeout: Int, testURL: String, proxyAddr: String?, delayOut: LongByReference): Pointer?
    fun IncycorePingConfigs(configsJSON: String, timeout: Int, testURL: String): Pointer?

    // Xray
    fun IncycoreVersion(): Pointer?
    fun IncycoreXrayVersion(): Pointer?
    fun IncycoreXrayStart(configJSON: String): Pointer?
    fun IncycoreXrayStop(): Pointer?
    fun IncycoreXrayIsRunning(): Int
    fun IncycoreXrayQueryStats(reset: Int): Pointer?
    fun IncycoreResetXrayConnections()
    fun IncycoreRefreshBurstObservatory(clearHistory: Int): Int

    /**
     * All four counters are filled in one call, so they come from a single native read rather than
     * four separate ones.
     */
    fun IncycoreGetStats(txPackets: LongByReference, txBytes: LongByReference, rxPackets: LongByReference, rxBytes: LongByReference)

    // AmneziaWG
    fun IncycoreAmneziaWGStart(tunFd: Int, config: String): Pointer?
    fun IncycoreAmneziaWGStop(): Pointer?
    fun IncycoreAmneziaWGIsRunning(): Int
    fun IncycoreAmneziaWGGetStats(txBytes: LongByReference, rxBytes: LongByReference, lastHandshakeSec: LongByReference)

    // SSTP
    fun IncycoreSSTPStart(tunFd: Int, config: String): Pointer?
    fun IncycoreSSTPStop(): Pointer?
    fun IncycoreSSTPIsRunning(): Int
    fun IncycoreSSTPGetStats(txBytes: LongByReference, rxBytes: LongByReference)
    fun IncycoreSSTPLastError(): Pointer?

    // OpenConnect
    fun IncycoreOpenConnectStart(tunFd: Int, config: String): Pointer?
    fun IncycoreOpenConnectStartWithToken(tunFd: Int, config: String, token: String?): Pointer?
    fun IncycoreOpenConnectStop(): Pointer?
    fun IncycoreOpenConnectIsRunning(): Int
    fun IncycoreOpenConnectGetStats(txBytes: LongByReference, rxBytes: LongByReference)
    fun IncycoreOpenConnectLastError(): Pointer?

    // Interactive auth flow
    fun IncycoreOpenConnectBeginAuth(config: String): Pointer?
    fun IncycoreOpenConnectSubmitAuth(sessionID: String, answers: String): Pointer?
    fun IncycoreOpenConnectCancelAuth(sessionID: String)
}
