/*
 * Starts, watches and stops a privileged Windows TUN worker and relays netsh firewall commands,
 * using named pipes and Win32 calls bound through JNA. start first ends any current lease and
 * checks the install folder, its owners and its access entries. It then either connects to the
 * installed service's pipe, starting the service if needed and requiring the pipe server to be the
 * service process, or elevates the worker executable and waits on a fresh random pipe whose client
 * must be that elevated process. Both routes send the same frame of magic, sizes, configuration
 * and geodata, then read one status byte. The single running lease is shared by start, stop and
 * isRunning, which are synchronized.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import llc.itdev.incy.service.AppLogger
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Starts Windows TUN through the installed INCY Tunnel service, or by
 * elevating the worker when that service is not installed.
 */
object WindowsTunWorker {
    // Prefix of every worker request.
    private val MAGIC = "INCY-WORKER/1\n".toByteArray(Charsets.US_ASCII)
    /**
     * Used to open the service with the service control manager and in the warning logged before
     * elevation.
     */
    const val SERVICE_NAME = "IncyTunnel"
    /**
     * Fixed pipe name the installed service listens on; openServicePipe opens it as a client,
     * unlike the per-run random pipe this process creates for an elevated worker.
     */
    const val SERVICE_PIPE = "\\\\.\\pipe\\incy-tunnel"
    /**
     * Access mask passed to CreateFileW for the service pipe; toInt keeps the hex literal's bit
     * pattern in the signed Int that JNA expects.
     */
    const val SERVICE_PIPE_ACCESS = 0x80000102.toInt()
    /**
     * Prefix of every firewall request; firewallRequest follows it with a two-byte big-endian
     * length and the newline-joined arguments.
     */
    const val FIREWALL_MAGIC = "INCY-FIREWALL/1\n"
    /**
     * Largest argument text in bytes, which also keeps the length well inside the 65535 that two
     * length bytes can carry.
     */
    const val MAX_FIREWALL_REQUEST = 1024
    /**
     * Single byte written to a service lease's pipe by requestServiceStop.
     */
    const val REQUEST_STOP = 'S'

    /**
     * One deadline taken from this covers connecting, sending and the status reply, for the
     * service route and the elevation route alike.
     */
    private const val START_TIMEOUT_MS = 60_000L
    /**
     * The firewall deadline covers connecting, possibly starting the service, sending the request
     * and reading the whole reply.
     */
    private const val FIREWALL_TIMEOUT_MS = 70_000L
    /**
     * Int because it goes straight to WaitForSingleObject in milliseconds; requestServiceStop
     * widens it for its own deadline.
     */
    private const val STOP_TIMEOUT_MS = 15_000

    // Upper bounds on what is sent to the worker.
    private const val MAX_CONFIG = 64 * 1024 * 1024
    /**
     * Long so it compares directly with FileChannel.size; 512 MiB is 536870912, which still fits
     * the Int size sent in the header.
     */
    private const val MAX_GEODATA = 512L * 1024 * 1024

    /**
     * Returned by WaitForSingleObject with a zero wait while the process still runs; isAlive
     * relies on it.
     */
    private const val WAIT_TIMEOUT = 0x00000102
    /**
     * Win32 error codes compared with Native.getLastError right after the failing call, before
     * another native call can replace the value.
     */
    private const val ERROR_CANCELLED = 1223
    private const val ERROR_NO_DATA = 232
    private const val ERROR_PIPE_CONNECTED = 535
    private const val ERROR_PIPE_LISTENING = 536
    private const val ERROR_FILE_NOT_FOUND = 2
    private const val ERROR_ACCESS_DENIED = 5
    private const val ERROR_PIPE_BUSY = 231

    /**
     * Service control manager errors checked after OpenServiceW and StartServiceW.
     */
    private const val ERROR_SERVICE_ALREADY_RUNNING = 1056
    private const val ERROR_SERVICE_DISABLED = 1058
    private const val ERROR_SERVICE_DOES_NOT_EXIST = 1060

    /**
     * Values of dwCurrentState at offset 4 of SERVICE_STATUS_PROCESS; any other state keeps
     * runningService polling.
     */
    private const val SERVICE_STOPPED = 1
    private const val SERVICE_RUNNING = 4

    private const val MISSING_INSTALL =
        "Windows did not report the Program Files folder. Reinstall INCY or use local proxy mode."
    /**
     * Appended to elevation failures, since elevation is only tried after connectService found no
     * service.
     */
    private const val SERVICE_MISSING =
        "The INCY Tunnel service is not installed. Reinstall INCY to use Windows TUN without administrator prompts."
    private const val SERVICE_DENIED =
        "Windows denied access to the INCY Tunnel service. Reinstall INCY to repair Windows TUN permissions."

    /**
     * Access rights and flags for the service manager, service and pipe calls; the service pipe is
     * opened with identification-level impersonation only.
     */
    private const val SC_MANAGER_CONNECT = 0x00000001
    private const val SERVICE_QUERY_STATUS = 0x0004
    private const val SERVICE_START = 0x0010
    private const val OPEN_EXISTING = 3
    private const val SECURITY_SQOS_PRESENT = 0x00100000
    private const val SECURITY_IDENTIFICATION = 0x00010000
    /**
     * PIPE_NOWAIT makes ReadFile, WriteFile and ConnectNamedPipe return at once, so every wait in
     * this object is a poll with sleeps against a deadline.
     */
    private const val PIPE_NOWAIT = 0x00000001
    /**
     * FILE_ATTRIBUTE_DIRECTORY bit tested in readEntry.
     */
    private const val DIRECTORY = 0x10
    /**
     * Reparse tag of WOF-compressed files, which readEntry does not count as reparse points.
     */
    private const val IO_REPARSE_TAG_WOF = 0x80000017.toInt()

    /**
     * A pipe plus process handle for an elevated worker, or a pipe with a null process for a
     * service lease; stop closes the pipe and sets it to null before waiting on the process.
     */
    private data class Lease(var pipe: Pointer?, val process: Pointer?)
    /**
     * Current lease; read and replaced only inside the synchronized start, stop and isRunning or
     * the methods start calls.
     */
    private var running: Lease? = null

    /**
     * Each library loads on first use of its binding, not when the object initializes.
     */
    private val kernel: Kernel by lazy { Native.load("kernel32", Kernel::class.java) }
    private val security: Security by lazy { Native.load("advapi32", Security::class.java) }
    private val shell: Shell by lazy { Native.load("shell32", Shell::class.java) }
    private val ole: Ole by lazy { Native.load("ole32", Ole::class.java) }
    private val netapi: Netapi by lazy { Native.load("netapi32", Netapi::class.java) }

    /** Runs a netsh firewall command through the installed service; null when it cannot be used. */
    fun firewall(command: List<String>): FirewallCommandResult? {
        // Returns null when not on Windows or when this process is not the installed launcher,
        // before any request is built.
        if (!OsDetector.isWindows || !installedLauncher()) return null
        return try {
            // Built before connecting, so an argument list that is not netsh or is too long fails
            // through the catch below without touching the service.
            val request = firewallRequest(command)
            val deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(FIREWALL_TIMEOUT_MS)
            // null when the service manager cannot be opened or the service does not exist; other
            // connection problems throw and become a -1 result.
            val pipe = connectService(deadline) ?: return null
            try {
                // The write result is ignored: if the service answers early, the reply byte is
                // read just the same.
                write(pipe, deadline, request) { pipeOpen(pipe) }
                // The first reply byte picks the outcome; each readExact waits until all bytes
                // arrive, the pipe closes or the deadline passes.
                when (val reply = readExact(pipe, 1, deadline)[0].toInt().toChar()) {
                    'D' -> FirewallCommandResult(-1, startupError(reply)!!)

                    'K' -> {
                        // Six-byte big-endian header: four bytes of exit code, then two bytes of
                        // output length. Example: 00 00 00 01 00 05 gives code 1, then 5 bytes of
                        // UTF-8 output are read.
                        val header = ByteBuffer.wrap(readExact(pipe, 6, deadline))
                        val code = header.int
                        // The length is unsigned, so FF FF reads as 65535 rather than -1.
                        val size =
                            java.lang.Short.toUnsignedInt(header.short).toLong()
                        FirewallCommandResult(
                            code,
                            String(readExact(pipe, size.toInt(), deadline), Charsets.UTF_8)
                        )
                    }

                    'X' -> FirewallCommandResult(
                        -1,
                        "The INCY Tunnel service refused this firewall change"
                    )

                    else -> FirewallCommandResult(
                        -1,
                        "The INCY Tunnel service could not run the firewall command"
                    )
                }
            } finally {
                // Closes the client handle on every path, including a reply that fails to arrive
                // or parse.
                close(pipe)
            }
        } catch (error: Exception) {
            // Any exception, including the argument checks and timeouts, becomes exit code -1 with
            // its message.
            FirewallCommandResult(
                -1,
                error.message ?: "The INCY Tunnel service did not run the firewall command"
            )
        }
    }

    /**
     * Checks only that the service exists and can be opened for status queries; unlike
     * connectService it never starts the service or opens its pipe.
     */
    fun hasFirewallService(): Boolean {
        if (!OsDetector.isWindows || !installedLauncher()) return false
        return try {
            val manager =
                security.OpenSCManagerW(null, null, SC_MANAGER_CONNECT)
            if (manager == null) return false
            try {
                val service = security.OpenServiceW(
                    manager,
                    WString(SERVICE_NAME),
                    SERVICE_QUERY_STATUS
                )
                if (service != null) security.CloseServiceHandle(service)
                service != null
            } finally {
                security.CloseServiceHandle(manager)
            }
        } catch (_: Throwable) {
            // Throwable rather than Exception, so errors raised while loading or calling the JNA
            // binding also give false.
            false
        }
    }

    /**
     * Frames a netsh argument list: FIREWALL_MAGIC, a two-byte big-endian length, then the
     * arguments after netsh joined by newlines. Example: netsh advfirewall firewall add rule
     * program=C:\x.exe becomes advfirewall, firewall, add, rule and program= on five lines, 38
     * bytes, so the length bytes are 00 26.
     */
    internal fun firewallRequest(command: List<String>): ByteArray {
        require(command.firstOrNull() == "netsh") {
            "Only netsh firewall commands go to the INCY Tunnel service"
        }
        // Any program= value is cut to the bare key, so its path never reaches the service; the
        // joined text is then encoded as US-ASCII.
        val text = command.drop(1).joinToString("\n") {
            // Only the fixed prefix of a program= argument is sent.
            if (it.startsWith("program=")) "program=" else it
        }.toByteArray(Charsets.US_ASCII)
        // Empty text, as from netsh with no arguments, or text over 1024 bytes is rejected;
        // exactly 1024 gives length bytes 04 00.
        require(text.isNotEmpty() && text.size <= MAX_FIREWALL_REQUEST) {
            "The firewall command is too long for the INCY Tunnel service"
        }
        return FIREWALL_MAGIC.toByteArray(Charsets.US_ASCII) +
            byteArrayOf(((text.size ushr 8) and 0xff).toByte(), (text.size and 0xff).toByte()) +
            text
    }

    /** True only when this process is the launcher from the installed INCY folder. */
    private fun installedLauncher(): Boolean {
        // Any failure while finding the install folder or the running path, including the
        // exception from untrustedInstall, means false.
        return try {
            launcherProblem(installDirectory()) == null
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns null when the running executable matches incy.exe in the given folder, otherwise a
     * reason sentence for untrustedInstall.
     */
    private fun launcherProblem(installDirectory: File): String? {
        val launcher = File(installDirectory, "incy.exe")
        // An unreported executable path becomes an empty string and yields a problem, never a
        // match.
        val running = ProcessHandle.current().info().command().orElse("")
        if (running.isEmpty()) return "Windows did not report the path of the running INCY"
        // Falls back to the plain path if canonicalization fails;
        // WindowsInstallGuard.sameInstalledPath makes the final comparison.
        val installed = try {
            launcher.canonicalPath
        } catch (_: Throwable) {
            launcher.path
        }
        return if (WindowsInstallGuard.sameInstalledPath(running, installed)) {
            null
        } else {
            "INCY runs from $running, not from the installed $installed"
        }
    }

    /**
     * Combines the registry record, which may be null, with the Program Files root;
     * WindowsInstallGuard.installDirectory returns null to reject the pair, and untrustedInstall
     * then throws.
     */
    private fun installDirectory(): File {
        val registered = machineInstallDirectory()
        val root = programFiles().path
        val checked = WindowsInstallGuard.installDirectory(registered, root)
            ?: untrustedInstall("the install folder recorded by Setup is not a local folder")
        return File(checked)
    }

    /**
     * Reads the InstallDir string under HKLM SOFTWARE\INCY into a 2048-byte buffer, room for 1024
     * UTF-16 units including the terminator. A missing value gives null; any other nonzero status,
     * including a value too long for the buffer, throws through untrustedInstall.
     */
    private fun machineInstallDirectory(): String? = Memory(2048).use { buffer ->
        val size = IntByReference(buffer.size().toInt())
        when (
            val status = security.RegGetValueW(
                Pointer(-2147483646L), // HKEY_LOCAL_MACHINE
                WString("SOFTWARE\\INCY"),
                WString("InstallDir"),
                2, // RRF_RT_REG_SZ
                null,
                buffer,
                size
            )
        ) {
            0 -> buffer.getWideString(0)
            // Setup did not record an install folder.
            ERROR_FILE_NOT_FOUND -> null
            else -> untrustedInstall(
                "Setup's install folder record could not be read (Win32 error $status)"
            )
        }
    }

    /** Starts the worker through the service, or by elevation when the service is missing. */
    @Synchronized
    fun start(config: String) {
        // Throws IllegalStateException on other platforms before anything else runs.
        check(OsDetector.isWindows)
        // Ends any current lease first; if that stop throws, start throws with it and nothing new
        // is started.
        stop()
        // Install checks run before the config is read and throw when the folder, its owners or
        // its access entries are rejected.
        val exe = trustedWorker()
        // The sanitized profile text, encoded as UTF-8, is what the worker receives.
        val sanitized = TunProfileSanitizer.prepare(config).toString()
        val cfg = sanitized.toByteArray(Charsets.UTF_8)
        try {
            // Rules: non-empty, at most 64 MiB and no zero byte anywhere; a failure throws
            // IllegalArgumentException and still reaches the zero-fill below.
            require(cfg.isNotEmpty() && cfg.size <= MAX_CONFIG && cfg.none { it == 0.toByte() }) {
                "Invalid INCY worker configuration size"
            }
            // Geodata is looked up against the worker executable's folder; the opened streams are
            // closed in the inner finally whichever route runs.
            val geodata = geodata(exe.parentFile)
            try {
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_TIMEOUT_MS)
                // A non-null pipe means the service runs and its pipe server matched the service
                // process; null means no service, so elevation is used instead.
                val service = connectService(deadline)
                if (service != null) startServiceLease(service, deadline, cfg, geodata)
                else {
                    // No installed service: fall back to elevating the worker.
                    AppLogger.warn(
                        "WinTun",
                        "$SERVICE_NAME service is not installed; asking Windows to elevate the worker"
                    )
                    startLease(exe, cfg, geodata)
                }
            } finally {
                // Streams are closed after the frame is sent or sending fails.
                geodata.forEach { it.input?.close() }
            }
        } finally {
            // Zero-fills the UTF-8 copy of the config so it does not stay in the heap array after
            // use.
            java.util.Arrays.fill(cfg, 0)
        }
    }

    /**
     * An elevated lease counts as running while its process has not exited, a service lease while
     * PeekNamedPipe still succeeds on its pipe; a lease whose pipe stop already nulled reports
     * false.
     */
    @Synchronized
    fun isRunning(): Boolean {
        val lease = running ?: return false
        val pipe = lease.pipe ?: return false
        return if (lease.process != null) isAlive(lease.process) else pipeOpen(pipe)
    }

    @Synchronized
    fun stop() {
        // No lease means nothing to do, which lets start call stop unconditionally.
        val lease = running ?: return
        // Service lease: the field is cleared before talking to the service, so a timeout in
        // requestServiceStop still drops the lease, and the pipe is closed either way.
        if (lease.process == null) {
            running = null
            lease.pipe?.let {
                try {
                    requestServiceStop(it)
                } finally {
                    close(it)
                }
            }
            return
        }
        // Closing the pipe tells the elevated worker to stop.
        close(lease.pipe)
        // Nulling the pipe first makes isRunning report false even if the wait below times out.
        lease.pipe = null
        // Waits up to 15 s for the process; zero is WAIT_OBJECT_0. On timeout this throws and the
        // lease stays with a null pipe, so a later stop waits on the same process again.
        check(
            kernel.WaitForSingleObject(
                lease.process,
                STOP_TIMEOUT_MS
            ) == 0
        ) { "The INCY Windows TUN worker is still shutting down" }
        // The process handle is closed and the lease cleared only after the worker has exited.
        close(lease.process)
        running = null
    }

    /**
     * One geodata file to stream; a null input means nothing is sent for it and its size is 0.
     */
    private class GeodataPart(val name: String, val input: FileInputStream?, val size: Int)

    /**
     * Always returns two parts in the order geoip.dat, geosite.dat, which exchange reads as
     * indexes 0 and 1 for the header.
     */
    private fun geodata(bundled: File): List<GeodataPart> {
        val externalDirectory = File(AppPaths.geoAssetsPath).canonicalFile
        /**
         * When the geo assets folder is the worker's own folder, two empty parts are returned and
         * no file is opened.
         */
        if (externalDirectory == bundled.canonicalFile) {
            return listOf("", "").map { GeodataPart(it, null, 0) }
        }
        val parts = mutableListOf<GeodataPart>()
        try {
            for (name in listOf("geoip.dat", "geosite.dat")) {
                val file = File(externalDirectory, name)
                // A missing file is sent as size 0 rather than failing.
                if (!file.isFile) {
                    parts.add(GeodataPart(name, null, 0))
                    continue
                }
                val input = file.inputStream()
                // Size is taken from the open channel and later bounds exactly how many bytes
                // sendFrame reads.
                val size = input.channel.size()
                if (size > MAX_GEODATA) {
                    input.close()
                    // The division truncates: a 600 MiB file reports 600 MiB, and 512 MiB plus one
                    // byte reports 512 MiB.
                    error("$name (${size / (1024 * 1024)} MiB) exceeds the Windows TUN limit of 512 MiB")
                }
                // toInt keeps the value, since the size is at most 536870912.
                parts.add(GeodataPart(name, input, size.toInt()))
            }
            return parts
        } catch (error: Exception) {
            // Closes any stream opened before the failure, then rethrows.
            parts.forEach { it.input?.close() }
            throw error
        }
    }

    /**
     * Elevation route: creates a fresh pipe, launches the worker with runas, waits for it to
     * connect, checks that the client is that process, then runs the same exchange as the service
     * route.
     */
    private fun startLease(exe: File, cfg: ByteArray, geodata: List<GeodataPart>) {
        // 32 hex characters from a random UUID name the pipe and go to the worker on its command
        // line.
        val pipeNonce = UUID.randomUUID().toString().replace("-", "")
        val pipe = createPipe(pipeNonce)
        var owned = false
        try {
            // With PIPE_NOWAIT this returns at once and only puts the pipe into listening state
            // before the worker exists.
            connected(pipe)
            // Arguments carry this process id as unsigned and the nonce, for example
            // --worker-win-tun-v1 4242: followed by the 32 hex characters.
            val parameters = "--worker-win-tun-v1 " +
                kernel.GetCurrentProcessId().toUInt().toString() + ":" + pipeNonce
            val process = elevate(exe, parameters)
            // From here the lease owns both handles, so failures go through stop, which closes the
            // pipe and waits for the process, instead of the finally below.
            running = Lease(pipe, process)
            owned = true
            // Zero means the process id could not be read from the handle.
            val expectedPid = kernel.GetProcessId(process)
            if (expectedPid == 0) error("Could not identify the INCY Windows TUN worker")
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(START_TIMEOUT_MS)
            // Polls ConnectNamedPipe every 10 ms until the worker connects, failing if it exits
            // first or the 60 s deadline passes.
            awaitWorker({ isAlive(process) }, deadline) { connected(pipe) }
            val peerPid = IntByReference()
            // The connected client must be the elevated process itself; any other client or a
            // failed query ends the start.
            if (kernel.GetNamedPipeClientProcessId(pipe, peerPid) == 0 ||
                expectedPid != peerPid.value
            ) error("Unexpected peer on the INCY Windows TUN pipe")
            exchange(pipe, deadline, cfg, geodata) { isAlive(process) }
        } catch (exception: Exception) {
            // Errors while reaping are attached to the original exception rather than replacing
            // it.
            if (owned) try { stop() } catch (reapError: Throwable) {
                exception.addSuppressed(reapError)
            }
            throw exception
        } finally {
            // Before ownership passed to the lease the pipe is closed here; after that, stop
            // handles it.
            if (!owned) close(pipe)
        }
    }

    /**
     * Records a service lease before sending, so a failed exchange is undone with stop, which
     * sends the stop byte and closes the pipe; liveness here is the pipe staying open.
     */
    private fun startServiceLease(
        pipe: Pointer,
        deadline: Long,
        cfg: ByteArray,
        geodata: List<GeodataPart>
    ) {
        running = Lease(pipe, null)
        try {
            exchange(pipe, deadline, cfg, geodata) { pipeOpen(pipe) }
        } catch (exception: Exception) {
            try {
                stop()
            } catch (reapError: Throwable) {
                exception.addSuppressed(reapError)
            }
            throw exception
        }
    }

    private fun exchange(
        pipe: Pointer,
        deadline: Long,
        cfg: ByteArray,
        geodata: List<GeodataPart>,
        alive: () -> Boolean
    ) {
        // Twelve-byte big-endian header of config, geoip and geosite sizes. Example: a 2000-byte
        // config with no geodata gives 00 00 07 D0 followed by eight zero bytes.
        val header = ByteBuffer.allocate(12)
            .putInt(cfg.size).putInt(geodata[0].size).putInt(geodata[1].size).array()
        // The frame is MAGIC, header and config, then the raw geodata bytes; sending stops early
        // once the peer queues a reply.
        sendFrame(listOf(MAGIC, header, cfg), geodata) {
            write(pipe, deadline, it, alive)
        }
        // Waits until at least one reply byte is queued, so the non-blocking ReadFile below has
        // data.
        awaitWorker(alive, deadline) { replyQueued(pipe) }
        val reply = IntByReference()
        Memory(1).use {
            // Exactly one status byte must be read; a failed read or zero bytes throws.
            check(kernel.ReadFile(pipe, it, 1, reply, null) != 0 && reply.value == 1) {
                "The INCY Windows TUN worker returned no startup status"
            }
            // R means success; any other byte throws with the matching message from startupError.
            startupError(it.getByte(0).toInt().toChar())?.let(::error)
        }
    }

    private fun sendFrame(
        parts: List<ByteArray>,
        geodata: List<GeodataPart>,
        write: (ByteArray) -> Boolean
    ) {
        // A false from write means a reply is already waiting, so the rest of the frame is
        // skipped.
        for (part in parts) if (!write(part)) return
        for (data in geodata) {
            // Parts without a stream were announced as size 0 and send nothing.
            val input = data.input ?: continue
            var remaining = data.size
            while (remaining > 0) {
                // Reads at most 1 MiB at a time; a 2.5 MiB file goes as 1, 1 and 0.5 MiB chunks.
                val chunk = input.readNBytes(minOf(remaining, 1024 * 1024))
                // An empty read before the announced size means the file shrank after it was
                // measured, leaving the size in the header unmet.
                if (chunk.isEmpty()) {
                    error("${data.name} was truncated while it was sent to Windows TUN")
                }
                remaining -= chunk.size
                if (!write(chunk)) return
            }
        }
    }

    /** Message for a worker or service status byte; null when it reports success. */
    internal fun startupError(reply: Char): String? = when (reply) {
        'A' -> "Windows could not create the Wintun adapter. Restart Windows and try again."
        'B' -> "Another Windows user is connected through INCY TUN. Disconnect that session first."
        'C' -> "This configuration uses features unavailable in Windows TUN. Use local proxy mode for this profile."
        'D' -> "The INCY Tunnel service accepts only INCY installed in Program Files from a signed-in Windows session. Reinstall INCY."
        'L' -> "Windows could not load Wintun. Reinstall INCY for your Windows architecture."
        'R' -> null
        'W' -> "Windows could not apply the TUN leak-protection filters. Disconnect other VPNs and try again."
        else -> "Ferrum could not start the Windows TUN adapter"
    }

    /**
     * Opens the service with query and start rights, makes sure it runs, and returns its pipe in
     * non-blocking mode. Returns null only when the service manager cannot be opened or the
     * service does not exist; access denial and other errors throw. Both service handles are
     * closed before returning, while the pipe handle passes to the caller.
     */
    private fun connectService(deadline: Long): Pointer? {
        val manager =
            security.OpenSCManagerW(null, null, SC_MANAGER_CONNECT)
                ?: return null
        try {
            val service = security.OpenServiceW(
                manager,
                WString(SERVICE_NAME),
                SERVICE_QUERY_STATUS or SERVICE_START
            )
            if (service == null) {
                // The last error is read right after OpenServiceW fails, before another native
                // call can replace it.
                return when (Native.getLastError()) {
                    ERROR_SERVICE_DOES_NOT_EXIST -> null
                    ERROR_ACCESS_DENIED -> error(SERVICE_DENIED)
                    else -> error("Windows could not open the INCY Tunnel service")
                }
            }
            try {
                return openServicePipe(runningService(service, deadline), deadline)
            } finally {
                security.CloseServiceHandle(service)
            }
        } finally {
            security.CloseServiceHandle(manager)
        }
    }

    /** Starts the service when it is stopped and returns its process id once it runs. */
    private fun runningService(service: Pointer, deadline: Long): Int {
        // 36 bytes hold SERVICE_STATUS_PROCESS, nine 32-bit fields, filled by info level 0.
        val status = Memory(36)
        try {
            // Set once a start has been requested; seeing stopped again afterwards means the
            // service stopped during startup, not a cue for a second start.
            var started = false
            val required = IntByReference()
            while (true) {
                if (security.QueryServiceStatusEx(
                        service,
                        0,
                        status,
                        status.size().toInt(),
                        required
                    ) == 0
                ) error("Windows could not query the INCY Tunnel service")

                // Offset 4 is dwCurrentState; pending states match neither branch and fall through
                // to the deadline check and the 50 ms sleep.
                when (status.getInt(4)) {
                    SERVICE_STOPPED -> {
                        if (started) error("The INCY Tunnel service stopped during startup")
                        if (security.StartServiceW(service, 0, null) == 0) {
                            when (Native.getLastError()) {
                                ERROR_ACCESS_DENIED -> error(SERVICE_DENIED)
                                // Another caller started it in between; polling continues until it
                                // reports running.
                                ERROR_SERVICE_ALREADY_RUNNING -> Unit
                                ERROR_SERVICE_DISABLED ->
                                    error("The INCY Tunnel service is disabled. Reinstall INCY to enable Windows TUN.")
                                else -> error("Windows could not start the INCY Tunnel service")
                            }
                        }
                        started = true
                    }
                    // SERVICE_STATUS_PROCESS.dwProcessId
                    SERVICE_RUNNING -> return status.getInt(28)
                }
                // Compares by difference, so nanoTime wraparound does not break the deadline; the
                // same form is used for every deadline here.
                if (System.nanoTime() - deadline >= 0) error("The INCY Tunnel service did not start in time")
                Thread.sleep(50)
            }
        } finally {
            status.close()
        }
    }

    /**
     * Polls every 50 ms until the service pipe opens; the opened pipe must belong to the service
     * process found by runningService and is switched to PIPE_NOWAIT before returning.
     */
    private fun openServicePipe(servicePid: Int, deadline: Long): Pointer {
        while (true) {
            val pipe = kernel.CreateFileW(
                WString(SERVICE_PIPE),
                SERVICE_PIPE_ACCESS,
                0,
                null,
                OPEN_EXISTING,
                SECURITY_SQOS_PRESENT or
                    SECURITY_IDENTIFICATION,
                null
            )
            // Captured at once, since the checks below make more native calls that can change the
            // last error.
            val lastError = Native.getLastError()
            if (valid(pipe)) {
                try {
                    val peerPid = IntByReference()
                    // A zero service id never matches, and a pipe served by any other process is
                    // closed and rejected.
                    if (servicePid == 0 ||
                        kernel.GetNamedPipeServerProcessId(pipe, peerPid) == 0 ||
                        peerPid.value != servicePid
                    ) error("Unexpected server on the INCY Tunnel pipe")

                    // Non-blocking mode is what readExact and write expect, since they poll
                    // instead of blocking.
                    val mode = IntByReference(PIPE_NOWAIT)
                    check(
                        kernel.SetNamedPipeHandleState(
                            pipe,
                            mode,
                            null,
                            null
                        ) != 0
                    ) { "Could not configure the INCY Tunnel pipe" }
                    return pipe!!
                } catch (problem: Throwable) {
                    // Any failure closes the handle before rethrowing so it does not outlive this
                    // call.
                    close(pipe)
                    throw problem
                }
            }
            when (lastError) {
                // Pipe not created yet or all instances busy: retry until the deadline.
                ERROR_FILE_NOT_FOUND,
                ERROR_PIPE_BUSY -> {
                    if (System.nanoTime() - deadline >= 0) error("The INCY Tunnel service did not respond in time")
                    Thread.sleep(50)
                }
                ERROR_ACCESS_DENIED -> error(SERVICE_DENIED)
                else -> error("Windows could not connect to the INCY Tunnel service")
            }
        }
    }

    /**
     * Sends the stop byte, then waits for the service to close its end: PeekNamedPipe succeeds
     * while the pipe is connected, and any bytes that arrive are read one at a time and discarded.
     * The write result is not checked, so an already closed pipe just ends the loop at once.
     * Throws after 15 s if the pipe stays open.
     */
    private fun requestServiceStop(pipe: Pointer) {
        Memory(1).use { request ->
            request.setByte(0, REQUEST_STOP.code.toByte())
            kernel.WriteFile(pipe, request, 1, IntByReference(), null)
            val deadline =
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_TIMEOUT_MS.toLong())
            val available = IntByReference()
            val ignored = IntByReference()
            while (kernel.PeekNamedPipe(
                    pipe,
                    null,
                    0,
                    null,
                    available,
                    null
                ) != 0
            ) {
                // Draining keeps queued bytes from piling up; the request buffer is reused as the
                // discard buffer.
                if (available.value > 0) kernel.ReadFile(
                    pipe,
                    request,
                    1,
                    ignored,
                    null
                )
                if (System.nanoTime() - deadline >= 0) {
                    error("The INCY Windows TUN worker is still shutting down")
                }
                Thread.sleep(20)
            }
        }
    }

    /**
     * Reads exactly size bytes by polling the non-blocking pipe; a read of zero bytes is retried
     * every 10 ms until the pipe closes or the deadline passes, both of which throw.
     */
    private fun readExact(pipe: Pointer, size: Int, deadline: Long): ByteArray {
        val output = ByteArray(size)
        // JNA Memory cannot be allocated with size zero, so an empty read returns at once.
        if (size == 0) return output
        Memory(size.toLong()).use { buffer ->
            var offset = 0
            val read = IntByReference()
            while (offset < size) {
                read.value = 0
                // A view starting at offset, so each read appends after the bytes already
                // received. Example: size 6 with reads of 4 and then 2 fills bytes 0 to 3, then 4
                // and 5.
                val view = buffer.share(offset.toLong())
                if (kernel.ReadFile(pipe, view, size - offset, read, null) != 0 &&
                    read.value > 0
                ) {
                    offset += read.value
                    continue
                }
                // A closed pipe is a failure, never an end of file.
                if (!pipeOpen(pipe)) {
                    throw IllegalStateException("The INCY Tunnel service closed the request without an answer")
                }
                if (System.nanoTime() - deadline >= 0) {
                    throw IllegalStateException("The INCY Tunnel service did not answer in time")
                }
                Thread.sleep(10)
            }
            // Copies out once the whole size has arrived.
            buffer.read(0, output, 0, size)
            return output
        }
    }

    /**
     * PeekNamedPipe with no buffer only tests the pipe: it succeeds while connected and fails once
     * the other end has closed.
     */
    private fun pipeOpen(pipe: Pointer): Boolean =
        kernel.PeekNamedPipe(pipe, null, 0, null, null, null) != 0

    /**
     * True when the peer has written bytes not yet read; write uses it to stop sending once a
     * reply starts.
     */
    private fun replyQueued(pipe: Pointer): Boolean {
        val available = IntByReference()
        return kernel.PeekNamedPipe(pipe, null, 0, null, available, null) != 0 &&
            available.value > 0
    }

    /**
     * Creates the single-instance pipe an elevated worker connects to, guarded by a descriptor
     * built from an SDDL string; the descriptor is freed after the create call whether or not it
     * succeeded.
     */
    private fun createPipe(nonce: String): Pointer {
        val descriptor = PointerByReference()
        check(
            security.ConvertStringSecurityDescriptorToSecurityDescriptorW(
                WString("D:P(A;;GA;;;SY)(A;;GRGW;;;BA)(A;;GA;;;OW)"),
                1,
                descriptor,
                null
            ) != 0
        ) { "Could not initialize INCY Windows TUN pipe security" }

        // SECURITY_ATTRIBUTES: the length at offset 0 and the descriptor pointer at one pointer
        // size, which covers the padding on 64-bit; the inherit flag stays zero from clear, so the
        // handle is not inherited.
        return Memory((3L * Native.POINTER_SIZE)).use { attributes ->
            attributes.clear()
            attributes.setInt(0, attributes.size().toInt())
            attributes.setPointer(Native.POINTER_SIZE.toLong(), descriptor.value)
            try {
                val handle = kernel.CreateNamedPipeW(
                    WString("\\\\.\\pipe\\incy-tun-$nonce"),
                    524291, // PIPE_ACCESS_DUPLEX | FILE_FLAG_FIRST_PIPE_INSTANCE
                    9, // PIPE_NOWAIT | PIPE_REJECT_REMOTE_CLIENTS
                    1,
                    65536,
                    65536,
                    0,
                    attributes
                )
                // Both NULL and INVALID_HANDLE_VALUE count as failure through valid.
                if (!valid(handle)) error("Could not open the INCY Windows TUN pipe")
                handle!!
            } finally {
                kernel.LocalFree(descriptor.value)
            }
        }
    }

    /**
     * Non-blocking connect check: true once a client is attached, false while still listening, and
     * any other error throws.
     */
    private fun connected(pipe: Pointer): Boolean {
        if (kernel.ConnectNamedPipe(pipe, null) != 0) return true
        return when (Native.getLastError()) {
            ERROR_PIPE_CONNECTED -> true
            ERROR_PIPE_LISTENING -> false
            else -> error("The INCY Windows TUN pipe disconnected")
        }
    }

    /**
     * Launches the worker through ShellExecuteExW with the runas verb, hidden, and returns the
     * process handle that the mask flags make the call fill in.
     */
    private fun elevate(exe: File, parameters: String): Pointer {
        val execution = ShellExecuteInfo().apply {
            mask = 1344 // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC | SEE_MASK_FLAG_NO_UI
            verb = WString("runas")
            file = WString(exe.absolutePath)
            this.parameters = WString(parameters)
            directory = WString(exe.parent)
            show = 0 // SW_HIDE
            // Set last, from JNA's computed size of the structure, since the call reads cbSize to
            // know the layout.
            length = size()
        }

        // COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE
        val comStatus = ole.CoInitializeEx(null, 6)
        try {
            if (shell.ShellExecuteExW(execution) == 0) {
                // ERROR_CANCELLED is left when the user declines the elevation prompt; both
                // messages add that the service is not installed.
                if (Native.getLastError() == ERROR_CANCELLED) {
                    error("Windows TUN authorization was cancelled. $SERVICE_MISSING")
                } else {
                    error("Windows could not start the INCY TUN worker. $SERVICE_MISSING")
                }
            }
            // A null or invalid process handle is an error too, since the lease needs it to wait
            // and to check the client id.
            return execution.process?.takeIf { valid(it) }
                ?: error("Windows did not return the INCY TUN worker handle")
        } finally {
            // CoUninitialize pairs only with a succeeding CoInitializeEx; a negative HRESULT, as
            // when the thread already uses another apartment model, must not be balanced.
            if (comStatus >= 0) ole.CoUninitialize()
        }
    }

    /**
     * Polls ready every 10 ms; ready is checked before liveness, so a worker that became ready and
     * then exited still counts as ready. Throws when alive turns false or the deadline passes.
     */
    private fun awaitWorker(alive: () -> Boolean, deadline: Long, ready: () -> Boolean) {
        while (!ready()) {
            if (!alive()) error("The INCY Windows TUN worker exited during startup")
            if (System.nanoTime() - deadline >= 0) error("The INCY Windows TUN worker did not respond in time")
            Thread.sleep(10)
        }
    }

    /** Sends the bytes in chunks; false when a reply arrived before everything was sent. */
    private fun write(
        pipe: Pointer,
        deadline: Long,
        bytes: ByteArray,
        alive: () -> Boolean
    ): Boolean {
        // The native buffer is at most 64 KiB, matching the pipe buffers; a 150000-byte part goes
        // as 65536, 65536 and 18928 bytes when each write is taken whole.
        Memory(minOf(bytes.size, 65536).toLong()).use { buffer ->
            try {
                var offset = 0
                val written = IntByReference()
                while (offset < bytes.size) {
                    // Stops as soon as the peer has started replying, and the caller skips the
                    // rest.
                    if (replyQueued(pipe)) return false
                    val count = minOf(bytes.size - offset, buffer.size().toInt())
                    buffer.write(0, bytes, offset, count)
                    // Retries the non-blocking write every 10 ms until it accepts bytes or a reply
                    // shows up; with a reply, written stays 0 and the next pass returns false.
                    awaitWorker(alive, deadline) {
                        written.value = 0
                        val accepted = kernel.WriteFile(pipe, buffer, count, written, null) != 0
                        // ERROR_NO_DATA is tolerated and retried; any other failed write throws.
                        check(accepted || Native.getLastError() == ERROR_NO_DATA) {
                            "The INCY Windows TUN request was interrupted"
                        }
                        accepted && written.value > 0 || replyQueued(pipe)
                    }
                    // A partial write advances by what was accepted, and the next pass copies the
                    // rest from bytes at the new offset.
                    offset += written.value
                    // Also bounds a run of quick writes, not just the waits between them.
                    check(System.nanoTime() - deadline < 0) { "The INCY Windows TUN request timed out" }
                }
            } finally {
                // The request may hold secrets; clear the native copy.
                buffer.clear()
            }
        }
        return true
    }

    private fun isAlive(process: Pointer): Boolean {
        // Zero wait: WAIT_TIMEOUT means not yet signaled; an exited process or a failed wait gives
        // another value and counts as dead.
        return kernel.WaitForSingleObject(process, 0) == WAIT_TIMEOUT
    }

    /**
     * Ignores null and invalid handles, so callers can close whatever they hold without checks.
     */
    private fun close(handle: Pointer?) {
        if (valid(handle)) kernel.CloseHandle(handle)
    }

    /**
     * A handle is unusable when NULL or INVALID_HANDLE_VALUE (-1); calls here report failure one
     * way or the other, and a null Pointer counts as 0.
     */
    private fun valid(handle: Pointer?) =
        Pointer.nativeValue(handle) != 0L && Pointer.nativeValue(handle) != -1L

    /**
     * Checks the installed INCY folder and its access rights, then returns
     * the worker executable of the service layout.
     */
    private fun trustedWorker(): File {
        // The recorded folder must hold the running launcher before any entry is inspected.
        val directory = installDirectory()
        launcherProblem(directory)?.let { untrustedInstall(it) }
        val installRoot = File(programFiles(), "INCY")
        // Each path WindowsInstallGuard lists between the INCY root under Program Files and the
        // install folder is read with its owner and access entries and judged by
        // WindowsInstallGuard.problem with the account callbacks below; the first problem throws.
        for ((path, following) in WindowsInstallGuard.checkedEntries(installRoot.path, directory.path)) {
            WindowsInstallGuard.problem(
                readEntry(path),
                following,
                this::administratorAccount,
                this::accountName
            )?.let { untrustedInstall(it) }
        }
        // The worker path is the first entry of the second element of
        // WindowsInstallGuard.serviceLayout for the INCY root.
        return File(WindowsInstallGuard.serviceLayout(installRoot.path).second.first())
    }

    /**
     * Logs the reason, then throws IllegalStateException; the Nothing return lets callers use it
     * after ?: and in when branches.
     */
    private fun untrustedInstall(reason: String): Nothing {
        AppLogger.error("WinTun", "Untrusted installation: $reason")
        error(
            "Windows TUN cannot use this INCY installation: $reason. Reinstall " +
                "INCY or use local proxy mode."
        )
    }

    /**
     * Fills a 16-byte GUID in its native field layout, a 32-bit field, two 16-bit fields and eight
     * bytes, and asks SHGetKnownFolderPath for that folder. A failed call or null path throws
     * MISSING_INSTALL; on success the returned string is freed with CoTaskMemFree after it is
     * copied into a File.
     */
    private fun programFiles(): File = Memory(16).use { id ->
        // FOLDERID_ProgramFiles
        id.setInt(0, 0x905E63B6.toInt())
        id.setShort(4, 0xC1BF.toShort())
        id.setShort(6, 0x494E)
        id.write(8, byteArrayOf(-78, -100, 101, -73, 50, -45, -46, 26), 0, 8)
        val path = PointerByReference()
        val status = shell.SHGetKnownFolderPath(
            id,
            16384, // KF_FLAG_DONT_VERIFY
            null,
            path
        )
        if (status != 0 || path.value == null) {
            error(MISSING_INSTALL)
        }
        try {
            File(path.value.getWideString(0))
        } finally {
            ole.CoTaskMemFree(path.value)
        }
    }

    /**
     * Result of LookupAccountSidW; use is the SID_NAME_USE value, compared with 1 in
     * administratorAccount.
     */
    private class Account(val name: String, val domain: String, val use: Int)

    /**
     * Converts a string SID to binary and looks it up on the local machine; null when either step
     * fails. Name and domain buffers are 512 bytes, matching the 256 UTF-16 units passed in. After
     * a successful conversion the binary SID is always freed with LocalFree.
     */
    private fun account(sid: String): Account? {
        val sidReference = PointerByReference()
        return if (security.ConvertStringSidToSidW(WString(sid), sidReference) == 0) null
        else try {
            Memory(512).use { name ->
                Memory(512).use { domain ->
                    val nameSize = IntByReference(256)
                    val domainSize = IntByReference(256)
                    val use = IntByReference()
                    if (security.LookupAccountSidW(
                            null,
                            sidReference.value,
                            name,
                            nameSize,
                            domain,
                            domainSize,
                            use
                        ) == 0
                    ) null else Account(
                        name.getWideString(0),
                        domain.getWideString(0),
                        use.value
                    )
                }
            }
        } finally {
            kernel.LocalFree(sidReference.value)
        }
    }

    private fun accountName(sid: String) = account(sid)?.let { found ->
        if (found.domain.isEmpty()) "${found.name} ($sid)"
        else "${found.domain}\\${found.name} ($sid)"
    } ?: sid

    /**
     * True only when the SID names a user account whose local groups include the local
     * Administrators group. The group is found by its well-known SID S-1-5-32-544 and compared by
     * name, ignoring case, since that name depends on the system language. Any lookup failure or
     * exception gives false.
     */
    private fun administratorAccount(sid: String): Boolean = try {
        val administrators = account("S-1-5-32-544") ?: return false
        val user = account(sid)?.takeIf { it.use == 1 } ?: return false // SidTypeUser
        val buffer = PointerByReference()
        val read = IntByReference()
        val total = IntByReference()
        try {
            // Level 0 returns an array of pointers to group names; read.value of them are
            // compared.
            if (netapi.NetUserGetLocalGroups(
                    null,
                    WString("${user.domain}\\${user.name}"),
                    0,
                    1,
                    buffer,
                    -1,
                    read,
                    total
                ) != 0
            ) false else (0 until read.value).any { index ->
                buffer.value.getPointer(index.toLong() * Native.POINTER_SIZE)
                    .getWideString(0).equals(administrators.name, ignoreCase = true)
            }
        } finally {
            // The buffer the Net API returned is freed whether or not the call succeeded.
            buffer.value?.let(netapi::NetApiBufferFree)
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Builds the PathInfo that WindowsInstallGuard judges: an absent path, or the directory and
     * reparse flags, the owner SID string and the list of access entries.
     */
    private fun readEntry(path: String): WindowsInstallGuard.PathInfo {
        val wide = WString(path)
        val attributes = kernel.GetFileAttributesW(wide)
        // -1 is INVALID_FILE_ATTRIBUTES: the path is reported as absent without further reads.
        if (attributes == -1) return WindowsInstallGuard.PathInfo(path, false)
        val directory = attributes and DIRECTORY != 0
        // FILE_ATTRIBUTE_REPARSE_POINT
        val reparse = attributes and 0x400 != 0 &&
            reparseTag(wide) != IO_REPARSE_TAG_WOF
        val owner = PointerByReference()
        val dacl = PointerByReference()
        val descriptor = PointerByReference()
        // SE_FILE_OBJECT; OWNER_SECURITY_INFORMATION | DACL_SECURITY_INFORMATION
        val status = security.GetNamedSecurityInfoW(
            wide,
            1,
            5,
            owner,
            null,
            dacl,
            null,
            descriptor
        )
        // When the security cannot be read, the entry still exists with its flags but no owner or
        // access list, and the error is logged.
        if (status != 0) {
            AppLogger.error("WinTun", "Reading the security of $path failed with Win32 error $status")
            return WindowsInstallGuard.PathInfo(path, true, directory, reparse, null)
        }
        // The owner and DACL point inside the returned descriptor, so they are converted to
        // strings and entries before LocalFree releases it; a null DACL yields a null list.
        return try {
            WindowsInstallGuard.PathInfo(
                path,
                true,
                directory,
                reparse,
                sidString(owner.value),
                dacl.value?.let(::readAces)
            )
        } finally {
            kernel.LocalFree(descriptor.value)
        }
    }

    private fun reparseTag(path: WString): Int {
        // WIN32_FIND_DATAW.dwReserved0 at offset 36 holds the reparse tag. It
        // is used only to tell a WOF-backed file from other reparse points.
        Memory(592).use { data ->
            val find = kernel.FindFirstFileW(path, data)
            // A failed search gives 0, which differs from the WOF tag, so such an entry counts as
            // a reparse point.
            if (!valid(find)) return 0
            kernel.FindClose(find)
            return data.getInt(36)
        }
    }

    /**
     * Turns each ACE into type, flags, mask and SID string. The ACL header holds the ACE count as
     * an unsigned 16-bit value at offset 4; each ACE starts with type, flags and size, with the
     * mask at offset 4.
     */
    private fun readAces(acl: Pointer): List<WindowsInstallGuard.AccessEntry> {
        val ace = PointerByReference()
        val count = acl.getShort(4).toInt() and 0xffff
        return (0 until count).map { index ->
            if (security.GetAce(acl, index, ace) == 0) {
                // An ACE that cannot be fetched becomes type 0, flags 0, mask -1 and no SID, so
                // the list keeps one entry per index.
                return@map WindowsInstallGuard.AccessEntry(0, 0, -1, null)
            }
            val currentPointer = ace.value
            val type = currentPointer.getByte(0).toInt() and 0xff
            val flags = currentPointer.getByte(1).toInt() and 0xff
            val aceSize = currentPointer.getShort(2).toInt() and 0xffff
            val mask = currentPointer.getInt(4)
            val sidOffset = when (type) {
                5, 11 -> {
                    // Object ACEs carry a flags field and up to two GUIDs
                    // before the SID.
                    val objectFlags = if (aceSize >= 12) currentPointer.getInt(8) else 0
                    // SID offset after the object fields: 12 with no GUIDs, 28 with one. Example:
                    // object flags 3 give 12 + 16 + 16 = 44.
                    12 + (if (objectFlags and 1 != 0) 16 else 0) +
                        (if (objectFlags and 2 != 0) 16 else 0)
                }

                else -> 8
            }
            // The 8-byte fixed SID header must lie inside the ACE before IsValidSid and
            // GetLengthSid read it, and the full SID length must fit too; otherwise the entry
            // keeps a null SID.
            val sidPointer = currentPointer.share(sidOffset.toLong())

            // Only these ACE types carry a SID; it must lie inside the ACE.
            val sid = if (setOf(0, 1, 5, 6, 9, 10, 11, 12).contains(type) &&
                sidOffset + 8 <= aceSize &&
                security.IsValidSid(sidPointer) != 0 &&
                sidOffset + security.GetLengthSid(sidPointer) <= aceSize
            ) {
                sidString(sidPointer)
            } else {
                null
            }
            WindowsInstallGuard.AccessEntry(type, flags, mask, sid)
        }
    }

    /**
     * String form of a binary SID, or null for a null pointer or a failed conversion; the string
     * the call allocates is freed after copying.
     */
    private fun sidString(sid: Pointer?): String? {
        if (sid == null) return null
        val output = PointerByReference()
        if (security.ConvertSidToStringSidW(sid, output) == 0) return null
        return try {
            output.value.getWideString(0)
        } finally {
            kernel.LocalFree(output.value)
        }
    }

    /**
     * ole32 bindings used to set up COM around elevation and to free the known-folder path.
     */
    private interface Ole : StdCallLibrary {
        fun CoInitializeEx(reserved: Pointer?, coInit: Int): Int
        fun CoUninitialize()
        fun CoTaskMemFree(pv: Pointer?)
    }

    /**
     * kernel32 bindings with the stdcall convention; Int results of pipe and file calls are Win32
     * BOOLs, nonzero on success, and handle results are checked with valid.
     */
    private interface Kernel : StdCallLibrary {
        fun WaitForSingleObject(handle: Pointer?, milliseconds: Int): Int
        fun CloseHandle(handle: Pointer?): Int
        fun GetCurrentProcessId(): Int
        fun GetProcessId(handle: Pointer?): Int
        fun CreateNamedPipeW(
            name: WString?,
            openMode: Int,
            pipeMode: Int,
            maximumInstances: Int,
            outBufferSize: Int,
            inBufferSize: Int,
            defaultTimeout: Int,
            attributes: Pointer?
        ): Pointer?

        fun ConnectNamedPipe(handle: Pointer?, overlapped: Pointer?): Int
        fun GetNamedPipeClientProcessId(handle: Pointer?, clientProcessId: IntByReference?): Int

        fun FindFirstFileW(path: WString?, data: Pointer?): Pointer?

        fun FindClose(search: Pointer?): Int
        fun CreateFileW(
            name: WString?,
            desiredAccess: Int,
            shareMode: Int,
            attributes: Pointer?,
            creationDisposition: Int,
            flags: Int,
            template: Pointer?
        ): Pointer?

        fun GetNamedPipeServerProcessId(
            handle: Pointer?,
            serverProcessId: IntByReference?
        ): Int

        fun SetNamedPipeHandleState(
            handle: Pointer?,
            mode: IntByReference?,
            maxCollectionCount: IntByReference?,
            collectDataTimeout: IntByReference?
        ): Int

        fun PeekNamedPipe(
            handle: Pointer?,
            buffer: Pointer?,
            size: Int,
            bytesRead: IntByReference?,
            available: IntByReference?,
            left: IntByReference?
        ): Int

        fun ReadFile(
            handle: Pointer?,
            buffer: Pointer?,
            size: Int,
            read: IntByReference?,
            overlapped: Pointer?
        ): Int

        fun WriteFile(
            handle: Pointer?,
            buffer: Pointer?,
            size: Int,
            written: IntByReference?,
            overlapped: Pointer?
        ): Int

        fun GetFileAttributesW(path: WString?): Int
        fun LocalFree(handle: Pointer?): Pointer?
    }

    /**
     * advapi32 bindings; the service, SID and descriptor calls return a nonzero BOOL on success,
     * while RegGetValueW and GetNamedSecurityInfoW return 0 or a Win32 error code.
     */
    private interface Security : StdCallLibrary {
        fun ConvertStringSecurityDescriptorToSecurityDescriptorW(
            sddl: WString?,
            revision: Int,
            descriptor: PointerByReference?,
            size: IntByReference?
        ): Int

        fun GetNamedSecurityInfoW(
            path: WString?,
            objectType: Int,
            securityInfo: Int,
            owner: PointerByReference?,
            group: PointerByReference?,
            dacl: PointerByReference?,
            sacl: PointerByReference?,
            descriptor: PointerByReference?
        ): Int

        fun ConvertStringSidToSidW(sid: WString?, output: PointerByReference?): Int
        fun IsWellKnownSid(sid: Pointer?, type: Int): Int
        fun EqualSid(left: Pointer?, right: Pointer?): Int
        fun GetAce(acl: Pointer?, index: Int, ace: PointerByReference?): Int
        fun RegGetValueW(
            key: Pointer?,
            subKey: WString?,
            value: WString?,
            flags: Int,
            type: IntByReference?,
            data: Pointer?,
            size: IntByReference?
        ): Int

        fun IsValidSid(sid: Pointer?): Int
        fun GetLengthSid(sid: Pointer?): Int
        fun ConvertSidToStringSidW(sid: Pointer?, output: PointerByReference?): Int

        fun LookupAccountSidW(
            system: WString?,
            sid: Pointer?,
            name: Pointer?,
            nameSize: IntByReference?,
            domain: Pointer?,
            domainSize: IntByReference?,
            use: IntByReference?
        ): Int

        fun OpenSCManagerW(
            database: WString?,
            serviceName: WString?,
            desiredAccess: Int
        ): Pointer?

        fun OpenServiceW(
            scManager: Pointer?,
            serviceName: WString?,
            desiredAccess: Int
        ): Pointer?

        fun StartServiceW(
            service: Pointer?,
            argumentCount: Int,
            arguments: Pointer?
        ): Int

        fun QueryServiceStatusEx(
            service: Pointer?,
            infoLevel: Int,
            buffer: Pointer?,
            bufferSize: Int,
            bytesNeeded: IntByReference?
        ): Int

        fun CloseServiceHandle(handle: Pointer?): Int
    }

    /**
     * netapi32 bindings; NetUserGetLocalGroups returns 0 on success, and its buffer goes back
     * through NetApiBufferFree.
     */
    private interface Netapi : StdCallLibrary {
        fun NetUserGetLocalGroups(
            serverName: WString?,
            userName: WString?,
            level: Int,
            flags: Int,
            buffer: PointerByReference?,
            preferredMaximum: Int,
            entriesRead: IntByReference?,
            totalEntries: IntByReference?
        ): Int

        fun NetApiBufferFree(buffer: Pointer?): Int
    }

    /**
     * shell32 bindings for elevation and the known-folder lookup; SHGetKnownFolderPath returns an
     * HRESULT, treated as success only when 0.
     */
    private interface Shell : StdCallLibrary {
        fun ShellExecuteExW(execution: ShellExecuteInfo?): Int
        fun SHGetKnownFolderPath(
            folderId: Pointer?,
            flags: Int,
            token: Pointer?,
            path: PointerByReference?
        ): Int
    }

    /**
     * Field order must match SHELLEXECUTEINFOW exactly, since JNA lays the structure out from this
     * list; process receives the new process handle.
     */
    @Structure.FieldOrder(
        "length",
        "mask",
        "hwnd",
        "verb",
        "file",
        "parameters",
        "directory",
        "show",
        "instance",
        "idList",
        "className",
        "classKey",
        "hotKey",
        "iconOrMonitor",
        "process"
    )
    class ShellExecuteInfo : Structure() {
        @JvmField var length = 0
        @JvmField var mask = 0
        @JvmField var hwnd: Pointer? = null
        @JvmField var verb: WString? = null
        @JvmField var file: WString? = null
        @JvmField var parameters: WString? = null
        @JvmField var directory: WString? = null
        @JvmField var show = 0
        @JvmField var instance: Pointer? = null
        @JvmField var idList: Pointer? = null
        @JvmField var className: WString? = null
        @JvmField var classKey: Pointer? = null
        @JvmField var hotKey = 0
        @JvmField var iconOrMonitor: Pointer? = null
        @JvmField var process: Pointer? = null
    }
}
