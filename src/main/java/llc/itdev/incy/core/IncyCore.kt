package llc.itdev.incy.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLogger

/**
 * Go core host: JNA bridge to the incycore native library.
 */
object IncyCore {
    private const val TAG = "IncyCore"

    private var lib: IncycoreLib? = null
    private var initialized = false

    private val geoSources = listOf(
        "geoip.dat" to "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat",
        "geosite.dat" to "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat",
    )

    @Synchronized
    fun init(): Boolean {
        if (initialized) return true
        return try {
            val libPath = findLibraryName()
            // Windows: register bin/ as a DLL search location before loading
            // incycore.dll.
            if (OsDetector.isWindows) {
                // This must run before loadLibrary, otherwise DLLs incycore.dll depends on are not
                // found in bin/.
                addWindowsDllSearchDir(AppPaths.binDir)
            }
            AppLogger.info(TAG, "Loading incycore from: $libPath")
            lib = NativeLibLoader.loadLibrary(libPath)
            val xrayVersion = getXrayVersion()
            // Loading is refused unless the reported Xray version contains "ferrum"; the throw
            // lands in the catch below, which clears lib so later calls see it as not loaded.
            if (!xrayVersion.contains("ferrum", ignoreCase = true)) {
                throw IllegalStateException(
                    "The bundled core is not Ferrum. Reinstall the complete application package."
                )
            }
            // Memory setup runs only after the version check, and initialized is set last so a
            // failure anywhere leaves the object unloaded and init can be retried.
            lib!!.IncycoreInitMemory()
            initialized = true
            AppLogger.info(TAG, "incycore loaded, version: ${getVersion()}, xray: ${getXrayVersion()}")
            true
        } catch (e: Throwable) {
            lib = null
            initialized = false
            AppLogger.error(TAG, "Failed to load incycore: ${e.message}")
            unsupportedPlatformReason()?.let { AppLogger.error(TAG, it) }
            false
        }
    }

    /**
     * Returns a human-readable explanation if the current platform/distribution
     * isn't one we can support, or null otherwise.
     */
    fun unsupportedPlatformReason(): String? {
        if (OsDetector.isBsd) {
            return "${OsDetector.osName} is not a supported platform. " +
                "INCY ships native libraries for Linux (glibc), Windows and macOS only. " +
                "xray-core itself runs on FreeBSD, but this desktop app additionally needs " +
                "Compose/skiko, which publishes no FreeBSD build (JetBrains: CMP-4311, 'Not Planned')."
        }
        if (OsDetector.isMusl) {
            return "musl-based distributions (Alpine and similar) are not supported. " +
                "Two upstream blockers: Compose's skiko renderer is linked against glibc " +
                "(needs ld-linux + __sprintf_chk/__memcpy_chk, absent from musl and gcompat; " +
                "JetBrains CMP-4001 is unresolved), and Go c-shared libraries like incycore " +
                "still crash when dlopen'd under musl (golang/go#13492, open since 2015). " +
                "Use a glibc distribution, or run INCY via Flatpak."
        }
        return null
    }

    // ── Windows DLL search path ──────────────────────────────────────────────────
    //
    // SetDefaultDllDirectories + AddDllDirectory + SetDllDirectoryW, so the
    // Windows loader also searches bin/ for incycore.dll's dependencies.
    private interface Kernel32Ext : Library {
        fun SetDefaultDllDirectories(directoryFlags: Int): Int
        fun AddDllDirectory(path: WString): Pointer?
        fun SetDllDirectoryW(path: WString): Int
    }

    private fun addWindowsDllSearchDir(dir: java.io.File) {
        try {
            val kernel32 = Native.load(
                "kernel32",
                Kernel32Ext::class.java,
                W32APIOptions.UNICODE_OPTIONS,
            )
            // LOAD_LIBRARY_SEARCH_DEFAULT_DIRS = 0x00001000
            // LOAD_LIBRARY_SEARCH_USER_DIRS = 0x00000400
            // LOAD_LIBRARY_SEARCH_SYSTEM32 = 0x00000800
            val flags = 0x00001000 or 0x00000400 or 0x00000800
            // With these flags the loader searches the application dir, System32 and directories
            // added through AddDllDirectory, instead of the legacy search order.
            kernel32.SetDefaultDllDirectories(flags)
            // Explicitly add the bin/ dir to the search list.
            kernel32.AddDllDirectory(WString(dir.absolutePath))
            kernel32.SetDllDirectoryW(WString(dir.absolutePath))
            AppLogger.info(TAG, "Windows DLL search path += ${dir.absolutePath}")
        } catch (e: Exception) {
            // Non-fatal.
            AppLogger.warn(TAG, "Failed to extend DLL search path: ${e.message}")
        }
    }

    private fun findLibraryName(): String {
        val name: String
        val binDir = AppPaths.binDir
        val arch = System.getProperty("os.arch")?.lowercase() ?: ""
        // Any "arm" substring counts as ARM, which also matches "aarch64"; an unset os.arch
        // becomes empty and counts as x64.
        val isArm = arch.contains("aarch64") || arch.contains("arm")
        val isMac = OsDetector.isMac
        val isWin = OsDetector.isWindows

        name = when {
            isWin -> "incycore.dll"
            isMac && isArm -> "libincycore.dylib"
            isMac -> "libincycore-x64.dylib"
            else -> "libincycore.so"
        }

        val primary = File(binDir, name)
        if (primary.exists()) return primary.absolutePath

        // If the architecture-specific file is absent, the plain name is tried; on Intel macOS
        // this falls back to libincycore.dylib.
        val fallback = when {
            isWin -> File(binDir, "incycore.dll")
            isMac -> File(binDir, "libincycore.dylib")
            else -> File(binDir, "libincycore.so")
        }
        if (fallback.exists()) return fallback.absolutePath

        // Only the primary path is reported, even when the fallback was also checked.
        throw IllegalStateException("Bundled Ferrum library missing: ${primary.absolutePath}")
    }

    // ── Helper: read & free string ─────────────────────────────────────────────────
    // Reads a native string and frees it through the core.

    private fun extractAndFree(ptr: Pointer?): String? {
        // The string is copied into the JVM before IncycoreFreeString releases the native buffer,
        // so the returned String stays valid after the free.
        return NativeLibLoader.readStringAndFree(ptr) { requireNotNull(lib).IncycoreFreeString(it) }
    }

    // ── Ensure loaded ──────────────────────────────────────────────────────────────

    private fun requireLib(): IncycoreLib {
        return lib ?: throw IllegalStateException("IncyCore not initialized. Call init() first.")
    }

    // ══════ Memory Management ═════════════════════════

    /** Set Go runtime soft memory limit (MB). */
    fun setMemoryLimit(maxMB: Int) {
        // Megabytes become bytes by two 10-bit shifts, done on a Long so large values do not
        // overflow Int; 512 MB gives 512 shl 20 = 536870912 bytes.
        requireLib().IncycoreMemorySetLimit((maxMB.toLong() shl 10) shl 10)
    }

    /** Set Go runtime GC percent. */
    fun setGCPercent(percent: Int) {
        requireLib().IncycoreMemorySetGCPercent(percent)
    }

    /** Force Go runtime to release unused memory back to OS. */
    fun releaseMemory() {
        // Unlike the setters, this is a no-op when the library is not loaded rather than throwing.
        lib?.IncycoreReleaseMemory()
    }

    /** Set the directory the core reads geo assets from. */
    fun setAssetsPath(path: String) {
        requireLib().IncycoreSetAssetsPath(path)
    }

    // ── Geo-files ──────────────────────────────────────────────────────────────────
    //
    // Search order:
    //   1. Active profile geo dir (if it holds geoip.dat or geosite.dat)
    //   2. Trimmed assets in dataDir/geo_trimmed (only with an active profile)
    //   3. Refreshed geo dir dataDir/geo_current
    //   4. Bundled binDir geo files if present
    //   5. Legacy dataDir/geo files (only if binDir lacks them)
    // Otherwise an error is logged.
    fun initGeoFiles() {
        val profilePath = AppPaths.activeProfileGeoPath
        val trimmedDir = File(AppPaths.dataDir, "geo_trimmed")

        if (profilePath != null) {
            val dir = File(profilePath)
            // The profile dir wins if it holds either geo file; the trimmed, refreshed and legacy
            // tiers below need both files except legacy and bundled, which accept one.
            if (dir.exists() && (
                    File(dir, "geoip.dat").exists() ||
                            File(dir, "geosite.dat").exists()
                    )
            ) {
                setAssetsPath(dir.absolutePath)
                AppLogger.debug(TAG, "Geo assets (profile): ${dir.absolutePath}")
                return
            }
        }
        // Trimmed assets are used only with an active profile, because they are cut to that
        // profile's codes.
        if (profilePath != null &&
            File(trimmedDir, "geoip.dat").exists() &&
            File(trimmedDir, "geosite.dat").exists()
        ) {
            setAssetsPath(trimmedDir.absolutePath)
            AppLogger.debug(TAG, "Geo assets (trimmed): ${trimmedDir.absolutePath}")
            return
        }

        val refreshedDir = File(AppPaths.dataDir, "geo_current")
        if (File(refreshedDir, "geoip.dat").exists() &&
            File(refreshedDir, "geosite.dat").exists()
        ) {
            setAssetsPath(refreshedDir.absolutePath)
            AppLogger.debug(TAG, "Geo assets (refreshed): ${refreshedDir.absolutePath}")
            // Picking a refreshed or bundled dir also starts a background staleness check;
            // profile, trimmed and legacy dirs never trigger a download.
            refreshBundledGeoIfStale()
            return
        }

        // Check bundled bin/ first, then legacy data/geo/
        val binDir = AppPaths.binDir
        if (File(binDir, "geoip.dat").exists() || File(binDir, "geosite.dat").exists()) {
            setAssetsPath(binDir.absolutePath)
            AppLogger.debug(TAG, "Geo assets (bundled): ${binDir.absolutePath}")
            refreshBundledGeoIfStale()
            return
        }
        val legacyDir = File(AppPaths.dataDir, "geo")
        if (File(legacyDir, "geosite.dat").exists() || File(legacyDir, "geoip.dat").exists()) {
            setAssetsPath(legacyDir.absolutePath)
            AppLogger.warn(TAG, "Geo assets (legacy dataDir fallback — binDir missing geo): ${legacyDir.absolutePath}")
            return
        }
        AppLogger.error(TAG, "No geo files found in binDir=${binDir.absolutePath} or legacyDir=${legacyDir.absolutePath}")
    }

    /**
     * Trim the geo data in datDir to the codes in cutCodeJSON, writing the
     * result into dstDir.
     */
    fun cutGeoData(datDir: String, dstDir: String, cutCodeJSON: String): String? {
        return extractAndFree(requireLib().IncycoreCutGeoData(datDir, dstDir, cutCodeJSON))
    }

    // ── Xray API ────────────────────────────────────────────

    /** Start Xray with a JSON config. */
    fun xrayStart(configJSON: String): String? {
        return extractAndFree(requireLib().IncycoreXrayStart(configJSON))
    }

    /** Stop Xray. */
    fun xrayStop(): String? {
        return extractAndFree(requireLib().IncycoreXrayStop())
    }

    /** Check if Xray is running. */
    fun xrayIsRunning(): Boolean = lib?.IncycoreXrayIsRunning() == 1

    /**
     * Drop active tunnel connections and force an immediate Xray observatory
     * probe after the VPN network has changed.
     */
    internal fun refreshBurstObservatoryAfterUplinkChange(): Boolean {
        // Without a loaded library this reports false instead of throwing.
        val core = lib ?: return false
        return try {
            core.IncycoreResetXrayConnections()
            core.IncycoreRefreshBurstObservatory(1) == 1
        } catch (_: UnsatisfiedLinkError) {
            // Native library without the observatory refresh entry point.
            false
        }
    }

    /** Traffic byte counters parsed from Xray's stats. */
    fun xrayTrafficBytes(inboundTags: Set<String>? = null): Pair<Long, Long>? {
        val core = lib ?: return null
        return try {
            // Any parse, native or linkage failure yields null, so callers must treat null as "no
            // data" rather than zero traffic.
            val json = extractAndFree(core.IncycoreXrayQueryStats(0)) ?: return null
            StatsParser.parseTrafficBytes(json, inboundTags)
        } catch (_: Exception) {
            null
        } catch (_: LinkageError) {
            null
        }
    }

    /**
     * Get cumulative traffic statistics.
     * Returns TrafficStats with tx/rx bytes and packets.
     */
    fun getStats(): TrafficStats {
        // Without the library all counters are zero.
        val core = lib ?: return TrafficStats()
        val txBytes = LongByReference()
        val txPackets = LongByReference()
        val rxBytes = LongByReference()
        val rxPackets = LongByReference()
        // Argument order is packets before bytes for each direction, which differs from the field
        // order of TrafficStats.
        core.IncycoreGetStats(txPackets, txBytes, rxPackets, rxBytes)
        return TrafficStats(
            txPackets = txPackets.value,
            txBytes = txBytes.value,
            rxPackets = rxPackets.value,
            rxBytes = rxBytes.value,
        )
    }

    // ── SSTP ────────────────────────────────────────────────────────────────────

    fun startSSTP(tunFd: Int, config: String): String? =
        extractAndFree(requireLib().IncycoreSSTPStart(tunFd, config))

    fun stopSSTP(): String? =
        extractAndFree(requireLib().IncycoreSSTPStop())

    fun isSSTPRunning(): Boolean =
        try {
            // requireLib throws IllegalStateException when not loaded, which is caught and
            // reported as not running.
            requireLib().IncycoreSSTPIsRunning() == 1
        } catch (_: Exception) {
            // Not initialized or native failure: report "not running".
            false
        }

    fun sstpStats(): Pair<Long, Long> {
        val u = LongByReference()
        val d = LongByReference()
        return try {
            // On any Exception both counters read as zero, which looks the same as no traffic.
            requireLib().IncycoreSSTPGetStats(u, d); Pair(u.value, d.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    fun sstpLastError(): String? =
        extractAndFree(requireLib().IncycoreSSTPLastError())

    // ── OpenConnect ─────────────────────────────────────────────────────────────

    fun startOpenConnect(tunFd: Int, config: String): String? =
        extractAndFree(requireLib().IncycoreOpenConnectStart(tunFd, config))

    fun startOpenConnectWithToken(tunFd: Int, config: String, token: String): String? =
        extractAndFree(requireLib().IncycoreOpenConnectStartWithToken(tunFd, config, token))

    fun stopOpenConnect(): String? =
        extractAndFree(requireLib().IncycoreOpenConnectStop())

    fun isOpenConnectRunning(): Boolean =
        try { requireLib().IncycoreOpenConnectIsRunning() == 1 } catch (_: Exception) { false }

    fun openConnectStats(): Pair<Long, Long> {
        val u = LongByReference(); val d = LongByReference()
        return try {
            requireLib().IncycoreOpenConnectGetStats(u, d); Pair(u.value, d.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    fun openConnectLastError(): String? =
        extractAndFree(requireLib().IncycoreOpenConnectLastError())

    fun openConnectBeginAuth(config: String): String? =
        extractAndFree(requireLib().IncycoreOpenConnectBeginAuth(config))

    fun openConnectSubmitAuth(sessionID: String, answers: String): String? =
        extractAndFree(requireLib().IncycoreOpenConnectSubmitAuth(sessionID, answers))

    fun openConnectCancelAuth(sessionID: String) {
        // Cancel errors, including the library not being loaded, are swallowed.
        try { requireLib().IncycoreOpenConnectCancelAuth(sessionID) } catch (_: Exception) {}
    }

    // ── AmneziaWG ───────────────────────────────────────────────────────────────

    fun startAmneziaWG(tunFd: Int, config: String): String? =
        extractAndFree(requireLib().IncycoreAmneziaWGStart(tunFd, config))

    fun stopAmneziaWG(): String? =
        extractAndFree(requireLib().IncycoreAmneziaWGStop())

    fun isAmneziaWGRunning(): Boolean =
        try { requireLib().IncycoreAmneziaWGIsRunning() == 1 } catch (_: Exception) { false }

    fun amneziaWGStats(): Pair<Long, Long> {
        val tx = LongByReference(); val rx = LongByReference(); val mem = LongByReference()
        return try {
            // The third counter is read but not returned; only tx and rx reach the caller.
            requireLib().IncycoreAmneziaWGGetStats(tx, rx, mem); Pair(tx.value, rx.value)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    // ── Config Ping ──────────────────────────────────────────────────────────

    /** Ping multiple configs. */
    fun pingConfigs(configsJSON: String, timeout: Int, testURL: String): String? {
        return extractAndFree(requireLib().IncycorePingConfigs(configsJSON, timeout, testURL))
    }

    // ── Info ────────────────────────────────────────────────────────────────────────

    fun getVersion(): String = extractAndFree(lib?.IncycoreVersion()) ?: "unknown"
    /**
     * Falls back to "unknown" when the library is not loaded or returns null.
     */
    fun getXrayVersion(): String = extractAndFree(lib?.IncycoreXrayVersion()) ?: "unknown"

    fun isRunning(): Boolean = xrayIsRunning()

    /**
     * True only after init fully succeeded, including the version check.
     */
    fun isNativeLoaded(): Boolean = initialized

    /** Minimum age of the refresh stamp before geo files are downloaded again (7 days). */
    private const val GEO_REFRESH_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000L

    /**
     * Downloads fresh geo files into dataDir/geo_current on a daemon thread when
     * the last refresh is older than GEO_REFRESH_INTERVAL_MS. Files are staged as
     * .tmp and only installed once every download passed the size check.
     */
    fun refreshBundledGeoIfStale() {
        val refreshedDir = File(AppPaths.dataDir, "geo_current")
        val stamp = File(refreshedDir, ".refreshed")
        val now = System.currentTimeMillis()
        // The stamp's mtime, not its text, gates the refresh; a missing stamp always triggers a
        // download, and anything newer than seven days returns without starting a thread.
        if (stamp.exists() && now - stamp.lastModified() < GEO_REFRESH_INTERVAL_MS) return

        val th = Thread {
            try {
                refreshedDir.mkdirs()
                // Write each file to a .tmp first and validate its size, only
                // renaming over the active ones once all downloads passed.
                val staged = mutableListOf<Pair<File, File>>()
                for ((name, url) in geoSources) {
                    val tmp = File(refreshedDir, "$name.tmp")
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 30_000
                    conn.readTimeout = 120_000
                    conn.instanceFollowRedirects = true
                    // Any non-200 status aborts the whole refresh, so files already staged stay as
                    // .tmp and nothing active is replaced.
                    if (conn.responseCode != 200) {
                        AppLogger.warn(TAG, "geo refresh: $name returned HTTP ${conn.responseCode}")
                        conn.disconnect()
                        tmp.delete()
                        return@Thread
                    }
                    conn.inputStream.use { input ->
                        FileOutputStream(tmp).use { input.copyTo(it) }
                    }
                    conn.disconnect()

                    // Refuse to promote a download smaller than GEO_MIN_BYTES.
                    if (tmp.length() < GEO_MIN_BYTES) {
                        AppLogger.warn(TAG, "geo refresh: $name too small (${tmp.length()} bytes), keeping current")
                        tmp.delete()
                        return@Thread
                    }
                    staged.add(tmp to File(refreshedDir, name))
                }
                // Every file downloaded and validated — install them.
                for ((tmp, dest) in staged) {
                    // The old file is deleted first because renameTo may fail when the target
                    // exists on some platforms; a failed rename then leaves that name absent until
                    // the next refresh.
                    dest.delete()
                    if (!tmp.renameTo(dest)) {
                        AppLogger.warn(TAG, "geo refresh: could not install ${dest.name}")
                        return@Thread
                    }
                }
                // The stamp is written only after all renames succeed, so any failure means the
                // next initGeoFiles call retries.
                stamp.writeText(now.toString())
                AppLogger.debug(TAG, "geo refresh: geo files updated in ${refreshedDir.absolutePath}")
            } catch (e: Exception) {
                AppLogger.warn(TAG, "geo refresh failed: ${e.message}")
            }
        }
        // A daemon thread does not keep the JVM alive, so an unfinished download is dropped at
        // exit and leaves only .tmp files.
        th.isDaemon = true
        th.name = "geo-refresh"
        th.start()
    }

    /**
     * Downloads below 1,000,000 bytes are treated as failed and never installed.
     */
    private const val GEO_MIN_BYTES = 1_000_000L

    data class TrafficStats(
        val txPackets: Long = 0,
        val txBytes: Long = 0,
        val rxPackets: Long = 0,
        val rxBytes: Long = 0,
    )
}
