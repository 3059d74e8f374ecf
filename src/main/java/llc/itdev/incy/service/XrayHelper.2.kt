/*
 * Starts and stops a VPN tunnel, choosing the path by platform. On macOS it builds a JSON options
 * object from the Xray config and hands it to the network extension. On Linux it writes a patched
 * config into a private worker directory and runs a root-owned helper script through a privilege
 * escalator. Volatile flags record what may still need undoing, and startTunnel refuses to run
 * while any of them is set. teardown or cleanupTunnel clears those flags only after the matching
 * stop or helper teardown succeeds, so a failed cleanup leaves the state in place for a retry.
 */
package llc.itdev.incy.service

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.MacNetworkExtension
import llc.itdev.incy.platform.MacPhysicalRoute
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.EndpointResolver
import llc.itdev.incy.platform.TunnelService

import org.json.JSONArray
import org.json.JSONObject

@Suppress("TooManyFunctions")
object XrayHelper {
    /**
     * Private working directory for the Linux helper, holding the config, pid file, Xray log and
     * copied geo assets; ensureWorkerDir gives it owner-only access before each Linux start.
     */
    private val workerDir = File(AppPaths.cacheDir, "worker")
    /**
     * Only passed to the helper, on start and on teardown; this code never reads it.
     */
    private val pidFile = File(workerDir, "pid")
    private val configFile = File(workerDir, "config.json")
    /**
     * Evaluated on each access: macOS uses a file in the cache root, while Linux uses the file
     * that injectLogConfig points Xray's error log at.
     */
    val logFile: File
        get() = if (OsDetector.isMac) {
            File(AppPaths.cacheDir, "mac-tunnel.log")
        } else {
            File(workerDir, "xray.log")
        }

    /**
     * Linux only: set when the helper's start command succeeds, and cleared only by a successful
     * cleanupTunnel.
     */
    @Volatile
    private var helperActive: Boolean = false

    /**
     * macOS only: set right after MacNetworkExtension.start returns and before the connection is
     * confirmed, so a failure while waiting still leads to a stop.
     */
    @Volatile
    private var extensionStarted: Boolean = false

    /**
     * The utun name reported by the extension on macOS, or TunnelService.TUN_DEVICE on Linux; null
     * when no tunnel is recorded.
     */
    @Volatile
    var tunDevice: String? = null
        private set

    /**
     * Captured before the macOS extension starts, but stored only once the connection succeeds;
     * cleared by stopMacTunnel.
     */
    @Volatile
    var physicalRoute: MacPhysicalRoute? = null
        private set

    val routeInterfaceName: String?
        get() = physicalRoute?.interfaceName

    /**
     * Linux only: set before the helper runs, so a failed or partial start still counts as needing
     * cleanup and blocks new starts until cleanupTunnel succeeds.
     */
    @Volatile
    private var cleanupRequested: Boolean = false

    /**
     * extensionStarted is only ever set on the macOS path, so this is always false on Linux.
     */
    val isConnected: Boolean get() = extensionStarted && MacNetworkExtension.isConnected()

    /**
     * Runs on the IO dispatcher and returns the utun name on macOS, or the helper's trimmed output
     * on Linux.
     */
    suspend fun startTunnel(
        rawConfig: String,
        serverAddress: String,
        bypassIps: List<String> = emptyList(),
        enableDns: Boolean = false
    ): Result<String> = withContext(Dispatchers.IO) {
        when {
            OsDetector.isMac -> connectMacTunnel(
                rawConfig,
                serverAddress,
                bypassIps,
                enableDns
            )

            OsDetector.isLinux -> {
                // Checked before any state changes, so an unavailable helper leaves the recovery
                // flags untouched.
                resolveLinuxHelper()
                    ?: return@withContext Result.failure(
                        IllegalStateException("Linux cleanup helper is unavailable; recovery state retained")
                    )
                // A leftover flag means an earlier tunnel was not fully torn down, so the caller
                // must get a successful cleanupTunnel first.
                if (tunDevice != null || cleanupRequested || helperActive) {
                    return@withContext Result.failure(
                        IllegalStateException("Previous Linux cleanup is incomplete")
                    )
                }
                ensureWorkerDir(workerDir)
                // The config is patched, then prepared for the server address, then given log
                // settings, and is written to disk before the helper runs, because the helper
                // receives only the file path.
                val patchedConfig = XrayConfigPatcher.patchOutbounds(rawConfig)
                val prepared = ServerAddressPreparer.prepare(patchedConfig, serverAddress)
                val configWithLogs = injectLogConfig(prepared.config, workerDir)
                configFile.writeText(configWithLogs)
                copyGeoAssets(workerDir)

                // Falls back to resolving the address directly; if that also yields null, an empty
                // string is passed in its place.
                val serverIp = prepared.serverIp
                    ?: detectInterface(serverAddress)

                // The helper takes these by position, and empty strings hold places, so each value
                // must keep its index.
                val args = mutableListOf<String>()
                args += "full"
                args += OsDetector.detectLinuxDistro().name.lowercase()
                args += "1080"
                args += "4000"
                args += "25.6.6.2/30"
                args += ""
                args += "no"
                args += "black"
                args += "unsigned"
                args += configFile.toString()
                args += pidFile.toString()
                args += serverIp ?: ""
                args += ""
                args += if (enableDns) "1" else "0"
                // A started helper may leave routes behind even if it fails, so cleanup is requested first.
                cleanupRequested = true
                // Only success sets helperActive and tunDevice. On failure cleanupRequested stays
                // true, so the next startTunnel fails until cleanupTunnel runs.
                return@withContext runHelper(args).onSuccess {
                    helperActive = true
                    tunDevice = TunnelService.TUN_DEVICE
                }
            }

            else -> Result.failure(IllegalStateException("Unsupported platform"))
        }
    }

    /**
     * Activates the extension and stops any earlier session, builds the options from the prepared
     * config, then starts the extension and waits for its utun name. On any exception it calls
     * stopMacTunnel and attaches that call's own failure as suppressed. Cancellation is rethrown
     * so coroutine cancellation still propagates; any other error is returned as a failure.
     */
    private suspend fun connectMacTunnel(
        rawConfig: String,
        serverAddress: String,
        bypassIps: List<String>,
        enableDns: Boolean
    ): Result<String> {
        if (extensionStarted) {
            return Result.failure(
                IllegalStateException("Previous INCY tunnel cleanup is incomplete")
            )
        }
        return try {
            MacNetworkExtension.activate()
            MacNetworkExtension.stop()
            val prepared = ServerAddressPreparer.prepare(
                XrayConfigPatcher.patchOutbounds(rawConfig),
                serverAddress
            )
            val config = JSONObject(prepared.config)
            val tun = extractTunSettings(prepared.config)
            val route = MacPhysicalRoute.current()
            val serverIp = prepared.serverIp ?: detectInterface(serverAddress)
            val bypass = listOfNotNull(serverIp) + PUBLIC_DNS_SERVERS + bypassIps
            // mtu, gateway and mapDns are read with strict getters, so a tun inbound that lacks
            // them throws JSONException and ends in the catch below.
            val options = JSONObject()
                .put("config", config)
                .put("mtu", tun.getInt("mtu"))
                .put("gateways", tun.getJSONArray("gateway"))
                .put("bypassIps", JSONArray(bypass.distinct()))
            if (enableDns) {
                options.put(
                    "dnsAddress",
                    tun.getJSONObject("mapDns").getString("address")
                )
            }
            // Left out when MacPhysicalRoute.current() returned null.
            route?.let { options.put("outboundInterface", it.interfaceName) }
            val geoDir = File(AppPaths.geoAssetsPath).canonicalFile
            // Geo paths are sent only when the geo directory differs from the binary directory
            // once both are canonicalised, and each file is added only if it is a regular file.
            if (geoDir != AppPaths.binDir.canonicalFile) {
                File(geoDir, "geoip.dat").takeIf { it.isFile }?.let {
                    options.put("geoipPath", it.absolutePath)
                }
                File(geoDir, "geosite.dat").takeIf { it.isFile }?.let {
                    options.put("geositePath", it.absolutePath)
                }
            }
            MacNetworkExtension.start(options)
            // Set before awaiting, so the catch block's stopMacTunnel really stops the extension
            // if the wait fails or is cancelled.
            extensionStarted = true
            val utun = MacNetworkExtension.awaitConnection()
            // Route and device are published only after the connection is up.
            physicalRoute = route
            tunDevice = utun
            AppLogger.info(
                "XrayHelper",
                "macOS network extension connected on $utun"
            )
            Result.success(utun)
        } catch (error: Exception) {
            stopMacTunnel().exceptionOrNull()?.let { error.addSuppressed(it) }
            if (error is CancellationException) throw error
            Result.failure(error)
        }
    }

    /**
     * Returns the settings of the first inbound whose protocol is tun, skipping entries that are
     * not objects. Throws NoSuchElementException when there is none, and JSONException when
     * inbounds or settings is missing.
     */
    private fun extractTunSettings(rawConfig: String): JSONObject {
        val inbounds = JSONObject(rawConfig).getJSONArray("inbounds")
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            if (inbound.optString("protocol") == "tun") {
                return inbound.getJSONObject("settings")
            }
        }
        throw NoSuchElementException("Sequence contains no element matching the predicate.")
    }

    /**
     * The finally block clears all macOS state even when stop throws, so a new start is possible
     * afterwards; the thrown exception is still returned as a failure by runCatching.
     */
    private fun stopMacTunnel(): Result<Unit> = runCatching {
        try {
            if (extensionStarted) MacNetworkExtension.stop()
        } finally {
            extensionStarted = false
            physicalRoute = null
            tunDevice = null
        }
    }

    /**
     * Moves the platform's cleanup onto the IO dispatcher; cleanupTunnel returns success on
     * platforms other than macOS and Linux.
     */
    suspend fun teardown(): Result<Unit> = withContext(Dispatchers.IO) {
        if (OsDetector.isMac) {
            stopMacTunnel()
        } else {
            cleanupTunnel()
        }
    }

    /**
     * Blocking Linux cleanup: when any flag or on-disk marker shows that a tunnel may remain, it
     * runs the helper's teardown through the escalator with a 5-second timeout. Flags are cleared
     * only on success. If no trace is found, it returns success without running anything.
     */
    @Suppress("ReturnCount")
    fun cleanupTunnel(): Result<Unit> {
        if (OsDetector.isMac) return stopMacTunnel()
        if (!OsDetector.isLinux) return Result.success(Unit)
        // The on-disk markers are checked too, so teardown still runs when the in-memory flags are
        // all false, as they are when the object is first loaded.
        if (
            tunDevice == null &&
            !cleanupRequested &&
            !helperActive &&
            !File("/run/incy-vpn-active").isFile &&
            !File("/etc/resolv.conf.incy-backup").exists()
        ) {
            return Result.success(Unit)
        }
        val helperScript = resolveLinuxHelper()
            ?: return Result.failure(
                IllegalStateException("Linux cleanup helper is unavailable; recovery state retained")
            )
        val escalator = EndpointResolver.resolveLinuxEscalator()
            ?: return Result.failure(
                IllegalStateException(EndpointResolver.noEscalatorMessage())
            )
        // Same command shape as runHelper: the escalator, an extra flag for pkexec or doas chosen
        // by the escalator's file name, the helper path, then the arguments.
        val command = buildList {
            addAll(escalator)
            when (File(escalator.first()).name) {
                "pkexec" -> add("--disable-internal-agent")
                "doas" -> add("-n")
            }
            add(helperScript.absolutePath)
            addAll(teardownArgs())
        }
        val errors = listOfNotNull(
            runHelperProcess(command, timeoutSeconds = 5).exceptionOrNull()
        )
        // A failure is wrapped in an IllegalStateException with the helper error as its cause, and
        // is logged as a warning.
        val result = if (errors.isEmpty()) {
            Result.success(Unit)
        } else {
            IllegalStateException(
                "Tunnel cleanup incomplete: ${errors.first().message}",
                errors.first()
            ).also { primary ->
                errors.drop(1).forEach(primary::addSuppressed)
                AppLogger.warn("XrayHelper", primary.message.orEmpty())
            }.let { Result.failure<Unit>(it) }
        }
        // Flags stay set on failure, so startTunnel keeps refusing and a later cleanupTunnel
        // retries the teardown.
        if (result.isSuccess) {
            helperActive = false
            cleanupRequested = false
            tunDevice = null
        }
        return result
    }

    /**
     * Falls back to TunnelService.TUN_DEVICE when no device is recorded, for example when cleanup
     * was triggered only by the on-disk markers.
     */
    private fun teardownArgs(): List<String> = listOf(
        "teardown",
        tunDevice ?: TunnelService.TUN_DEVICE,
        "8888",
        "100",
        pidFile.absolutePath
    )

    /**
     * Runs the helper through the escalator with stderr merged into stdout and returns the trimmed
     * output. It fails when the helper or escalator is unavailable, on a non-zero exit, or after
     * 60 seconds, when the process is force-killed.
     */
    private suspend fun runHelper(
        args: List<String>
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val helperScript = resolveLinuxHelper()
                ?: error("Linux helper unavailable")
            val escalator = EndpointResolver.resolveLinuxEscalator()
                ?: error(EndpointResolver.noEscalatorMessage())
            val command = buildList {
                addAll(escalator)
                when (File(escalator[0]).name) {
                    "pkexec" -> add("--disable-internal-agent")
                    "doas" -> add("-n")
                }
                add(helperScript.absolutePath)
                addAll(args)
            }

            AppLogger.info("XrayHelper", "Running helper: ${command.joinToString(" ")}")

            val process = ProcessBuilder(command)
                .apply {
                    // PATH is replaced, so the escalated command finds tools only in these fixed
                    // directories rather than in the user's PATH.
                    environment()["PATH"] = PRIVILEGED_PATH
                }
                .redirectErrorStream(true)
                .start()

            val finished = process.waitFor(60L, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                error("Helper timed out after 60s")
            }

            check(process.exitValue() == 0) { "Helper exited ${process.exitValue()}" }
            process.inputStream.bufferedReader().use { it.readText().trim() }
        }
    }

    /**
     * Accepts the installed script only if it is executable, reported equal to the bundled copy by
     * ShellUtils.filesEqual, and root-controlled along its whole path. Otherwise it returns null,
     * which callers treat as unavailable.
     */
    fun resolveLinuxHelper(): File? {
        // The incy.helper.path system property points at another installed copy of the script.
        val packaged = File(System.getProperty("incy.helper.path") ?: "/usr/lib/incy/incy-helper-linux.sh")
        val bundled = File(AppPaths.binDir, "incy-helper-linux.sh")
        return packaged.takeIf {
            it.canExecute() && ShellUtils.filesEqual(it, bundled)
        }?.takeIf(::isRootControlledFile)
    }

    // The script and every parent directory must be root-owned, no symlink and not group/other-writable.
    private fun isRootControlledFile(script: File): Boolean = runCatching {
        // Walks from the script up through getParent. Any path that fails the check, or any
        // exception such as an unsupported unix attribute view, yields false.
        val unsafeBits = setOf(
            PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.OTHERS_WRITE
        )
        generateSequence(script.toPath(), Path::getParent).all { path ->
            val uid = Files.getAttribute(
                path,
                "unix:uid",
                LinkOption.NOFOLLOW_LINKS
            ) as Int
            uid == 0 &&
                !Files.isSymbolicLink(path) &&
                Files.getPosixFilePermissions(
                    path,
                    LinkOption.NOFOLLOW_LINKS
                ).none(unsafeBits::contains)
        }
    }.getOrDefault(false)

    /**
     * Like runHelper but discards output and takes the caller's timeout. The exit code is read
     * only after waitFor returns true, and the finally block kills a process that is still alive.
     */
    private fun runHelperProcess(command: List<String>, timeoutSeconds: Long): Result<Unit> =
        runCatching {
            val process = ProcessBuilder(command)
                .apply {
                    environment()["PATH"] = PRIVILEGED_PATH
                }
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    "Helper cleanup timed out"
                }
                check(process.exitValue() == 0) {
                    "Helper cleanup exited ${process.exitValue()}"
                }
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        }

    /**
     * For example, {"log":{"loglevel":"none"}} becomes loglevel warning, an error path of
     * baseDir/xray.log and access none; a missing log object is created. Text that is not valid
     * JSON is returned unchanged.
     */
    private fun injectLogConfig(rawConfig: String, baseDir: File): String {
        return try {
            val obj = JSONObject(rawConfig)
            val log = obj.optJSONObject("log") ?: JSONObject()

            if (log.optString("loglevel", "").let { it == "none" || it.isEmpty() }) {
                log.put("loglevel", "warning")
            }

            val xrayLogFile = File(baseDir, "xray.log")
            log.put("error", xrayLogFile.absolutePath)
            log.put("access", "none")

            obj.put("log", log)
            obj.toString()
        } catch (_: Throwable) {
            rawConfig
        }
    }

    /**
     * Returns the address given by PublicAddressResolver, or null for null or blank input and for
     * any exception.
     */
    private fun detectInterface(serverAddress: String?): String? {
        if (serverAddress.isNullOrBlank()) return null
        return try {
            PublicAddressResolver.resolvePublicAddress(serverAddress)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Standalone helper subcommands go through runHelper but set none of the tracked flags.
     */
    suspend fun standaloneUp(
        name: String,
        ownerUid: Int,
        mtu: Int
    ): Result<String> = runHelper(
        listOf("standalone-up", name, ownerUid.toString(), mtu.toString())
    )

    suspend fun standaloneApply(
        name: String,
        cidr: String,
        dnsServers: String,
        includedRoutes: String
    ): Result<String> =
        runHelper(
            listOf("standalone-apply", name, cidr, dnsServers, includedRoutes)
        )

    suspend fun standaloneDown(name: String): Result<String> =
        runHelper(
            listOf("standalone-down", name)
        )

    /**
     * createDirectories applies the mode only to directories it creates, so the mode is set again
     * at the end. The NOFOLLOW check rejects a symlink in place of the directory, and the owner
     * must match the cache directory's owner.
     */
    private fun ensureWorkerDir(directory: File) {
        val path = directory.toPath()
        val privateMode = PosixFilePermissions.fromString("rwx------")
        Files.createDirectories(path, PosixFilePermissions.asFileAttribute(privateMode))
        check(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            "Invalid INCY worker directory"
        }
        check(Files.getOwner(path) == Files.getOwner(AppPaths.cacheDir.toPath())) {
            "Invalid INCY worker directory owner"
        }
        Files.setPosixFilePermissions(path, privateMode)
    }

    private fun copyGeoAssets(destinationDirectory: File) {
        val geoDir = File(AppPaths.geoAssetsPath)
        listOf("geoip.dat", "geosite.dat").forEach { name ->
            val source = File(geoDir, name)
            val destination = File(destinationDirectory, name)
            // Copies when the destination is missing, differs in size or is older than the source;
            // a missing source is skipped.
            if (source.exists() && (
                    !destination.exists() ||
                        destination.length() != source.length() ||
                        destination.lastModified() < source.lastModified()
                    )
            ) {
                source.copyTo(destination, overwrite = true)
            }
        }
    }

    /**
     * Search path for every escalated process started here.
     */
    private const val PRIVILEGED_PATH =
        "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/bin:/run/wrappers/bin"
    private val PUBLIC_DNS_SERVERS = listOf(
        "8.8.8.8",
        "8.8.4.4",
        "1.1.1.1",
        "1.0.0.1",
        "9.9.9.9",
        "9.9.9.10"
    )
}
