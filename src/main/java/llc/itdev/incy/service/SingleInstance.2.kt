package llc.itdev.incy.service

import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.WindowsSingleInstance
import llc.itdev.incy.util.LogRedactor
import java.io.File
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object SingleInstance {
    private val LOCK_FILE get() = File(AppPaths.cacheDir, "incy.lock")
    private val SOCKET_PATH: Path get() = File(AppPaths.cacheDir, "incy.sock").toPath()
    private val scope = CoroutineScope(Dispatchers.IO)

    private val APP_SCHEMES = listOf("incy", "awg", "amneziawg", "vpn")
    private val PROXY_SCHEMES = listOf("vless", "vmess", "trojan", "ss")

    /**
     * Without replay, a URL emitted before any collector subscribes is not kept for later
     * collectors.
     */
    private val _urls = MutableSharedFlow<String>(extraBufferCapacity = 16)
    @JvmStatic val urls: SharedFlow<String> = _urls

    // Emits `Unit` when the primary should surface its window.
    private val _showSignals = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 8)
    @JvmStatic val showSignals: SharedFlow<Unit> = _showSignals

    /**
     * Ask the primary to surface its window.
     */
    @JvmStatic fun requestShow() { _showSignals.tryEmit(Unit) }

    private fun redactUrl(url: String): String =
        if (url == SHOW_SIGNAL) url else LogRedactor.redactUrls(url)

    private val IPC_DIR get() = File(AppPaths.cacheDir, "ipc")

    private var lockFile: RandomAccessFile? = null
    private var fileLock: java.nio.channels.FileLock? = null
    private var serverChannel: ServerSocketChannel? = null

    fun tryAcquire(args: Array<String>): Boolean {
        System.err.println("[SingleInstance] tryAcquire: ${args.size} args")

        if (OsDetector.isWindows) {
            // Windows: single instance via a Win32 named event, which also carries the URL.
            return if (WindowsSingleInstance.acquire()) {
                WindowsSingleInstance.listenForUrls { url ->
                    // A blank message is a bare secondary launch: treat it like an explicit `__SHOW__`.
                    val msg = url.ifBlank { SHOW_SIGNAL }
                    // Emitting from a coroutine keeps the Win32 listener callback from blocking on
                    // a full buffer.
                    scope.launch { _urls.emit(msg) }
                }
                Runtime.getRuntime().addShutdownHook(Thread { WindowsSingleInstance.release() })
                System.err.println("[SingleInstance] Primary instance acquired (Win32 event)")
                true
            } else {
                // An empty string is sent for a bare launch; the primary turns blank messages into
                // SHOW_SIGNAL.
                val url = args.firstOrNull { it.contains("://") } ?: ""
                WindowsSingleInstance.send(url)
                System.err.println("[SingleInstance] Secondary instance, forwarded url=${if (url.isEmpty()) "(none)" else redactUrl(url)}")
                false
            }
        }

        LOCK_FILE.parentFile?.mkdirs()

        try {
            val raf = RandomAccessFile(LOCK_FILE, "rw")
            val lock = raf.channel.tryLock()

            if (lock != null) {
                lockFile = raf
                fileLock = lock

                // This path is reached only off Windows, since the Windows branch above always
                // returns, so startFileIpc is effectively used only as the socket fallback.
                if (OsDetector.isWindows) {
                    startFileIpc()
                } else {
                    startSocketServer()
                }
                // Channel first, then lock, then file handle, then the lock and socket files; each
                // step is wrapped on its own so one failure cannot skip the rest.
                Runtime.getRuntime().addShutdownHook(Thread {
                    try { serverChannel?.close(); serverChannel = null } catch (_: Exception) {}
                    try { fileLock?.release(); fileLock = null } catch (_: Exception) {}
                    try { lockFile?.close(); lockFile = null } catch (_: Exception) {}
                    try { LOCK_FILE.delete() } catch (_: Exception) {}
                    try { SOCKET_PATH.toFile().delete() } catch (_: Exception) {}
                    try { WindowsSingleInstance.release() } catch (_: Exception) {}
                })
                System.err.println("[SingleInstance] Primary instance acquired")
                return true
            }

            // The handle is closed before forwarding because this process will exit as secondary
            // and must not keep the lock file open.
            raf.close()

            // Another instance is running — forward. With no args (bare launch)
            // send the `__SHOW__` sentinel so the primary surfaces its window.
            var forwarded = false
            for (i in 0 until 3) {
                // A launch whose args contain no "://" but are not empty sends nothing (url is
                // null), so the loop just retries and reports forwarded=false.
                val url = args.firstOrNull { it.contains("://") } ?: if (args.isEmpty()) SHOW_SIGNAL else null
                val sent = when {
                    url == null -> false
                    OsDetector.isWindows -> forwardViaFile(url)
                    // Unix: try the socket first, fall back to file IPC.
                    else -> forwardViaSocket(url) || forwardViaFile(url)
                }
                if (sent) { forwarded = true; break }
                // Up to three attempts 150 ms apart cover a primary that holds the lock but has
                // not yet bound its socket or created the IPC directory.
                if (i < 2) Thread.sleep(150)
            }
            System.err.println("[SingleInstance] Secondary instance, forwarded=$forwarded")
            return false
        } catch (e: Exception) {
            // Failing to open or lock the file must not stop the app from starting, so errors fall
            // back to running as primary, even if another instance holds the lock.
            System.err.println("[SingleInstance] Lock error: ${e.message}, proceeding as primary")
            return true
        }
    }

    // ===== Unix socket IPC =====

    private fun startSocketServer() {
        try {
            // A stale socket file left by a crashed primary would make bind fail, so it is removed
            // first; only the holder of the file lock gets here.
            SOCKET_PATH.toFile().delete()
            val ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            ch.bind(UnixDomainSocketAddress.of(SOCKET_PATH))
            serverChannel = ch
            scope.launch {
                while (true) {
                    try {
                        val client = ch.accept()
                        try {
                            val raw = readMessage(client)
                            // Emit suspends on a full buffer instead of dropping, so a slow
                            // collector holds up the next accept rather than losing a URL.
                            _urls.emit(raw.ifBlank { SHOW_SIGNAL })
                        } catch (_: Exception) {
                        } finally {
                            client.close()
                        }
                    } catch (_: Exception) {
                        // Any accept failure, including the one thrown when the shutdown hook
                        // closes the channel, ends the loop for good; no new server is started.
                        break
                    }
                }
            }
            System.err.println("[SingleInstance] Unix socket server started: $SOCKET_PATH")
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket failed: ${e.message}, falling back to file IPC")
            startFileIpc()
        }
    }

    // Reads a single IPC message, capped at 8MB to prevent memory exhaustion
    // from a misbehaving or malicious peer.
    @JvmStatic fun readMessage(channel: java.nio.channels.SocketChannel): String {
        val MAX_BYTES = 8 * 1024 * 1024
        val baos = java.io.ByteArrayOutputStream()
        val buf = ByteBuffer.allocate(8192)
        // Stops reading once 8 MiB has been buffered, so a longer message is cut off (it can run
        // up to one 8192-byte read past the cap) rather than rejected; it also ends when the
        // sender closes, which forwardViaSocket does right after writing.
        while (baos.size() < MAX_BYTES) {
            buf.clear()
            val n = channel.read(buf)
            if (n < 0) break
            baos.write(buf.array(), 0, n)
        }
        // The trailing newline that forwardViaSocket appends is removed here; an empty or
        // whitespace-only message becomes blank and is mapped to SHOW_SIGNAL by the accept loop.
        return baos.toString(Charsets.UTF_8).trim()
    }

    private fun forwardViaSocket(url: String): Boolean {
        return try {
            val ch = java.nio.channels.SocketChannel.open(StandardProtocolFamily.UNIX)
            ch.connect(UnixDomainSocketAddress.of(SOCKET_PATH))
            val data = "$url\n".toByteArray(Charsets.UTF_8)
            val buf = ByteBuffer.wrap(data)
            while (buf.hasRemaining()) ch.write(buf)
            ch.close()
            System.err.println("[SingleInstance] Forwarded via Unix socket: ${redactUrl(url)}")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket forward failed: ${e.message}")
            false
        }
    }

    // ===== File IPC =====

    private fun startFileIpc() {
        IPC_DIR.mkdirs()
        scope.launch {
            while (true) {
                // A 300 ms poll means a forwarded URL may take up to about that long to arrive.
                Thread.sleep(300)
                try {
                    val files = IPC_DIR.listFiles()?.filter { it.extension == "url" }
                        ?.sortedBy { it.name }
                    files?.forEach { f ->
                        try {
                            val url = f.readText().trim()
                            // Deleted before emitting so a message is handled at most once; an
                            // unreadable file is deleted as well, so it is dropped instead of
                            // failing on every poll.
                            f.delete()
                            _urls.emit(url.ifBlank { SHOW_SIGNAL })
                        } catch (_: Exception) {
                            f.delete()
                        }
                    }
                } catch (_: Exception) {
                    // Ignore poll errors
                }
            }
        }
        System.err.println("[SingleInstance] File IPC listener started: $IPC_DIR")
    }

    private fun forwardViaFile(url: String): Boolean {
        return try {
            IPC_DIR.mkdirs()
            val seq = System.currentTimeMillis()
            // nanoTime is added so two senders in the same millisecond still write different
            // files.
            File(IPC_DIR, "${seq}_${System.nanoTime()}.url").writeText(url)
            System.err.println("[SingleInstance] Forwarded via file IPC: ${redactUrl(url)}")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] File IPC failed: ${e.message}")
            false
        }
    }

    // Register the current executable as a handler for the app's URL schemes
    // (incy://, awg://, ...) and, where no other handler owns them, the
    // recognized proxy schemes (vless, vmess, trojan, ss).
    fun registerWindowsScheme() {
        if (!OsDetector.isWindows) return
        try {
            // `jpackage.app-path` is set by jpackage on launch; command() is the JVM fallback.
            val appPath = System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse(null)

            // Resolve incy.exe: the jpackage app path is incy.exe itself, or a launcher
            // sitting next to it. Reject java.exe/runtime paths (dev runs) so we don't
            // write a broken registry handler.
            val exePath = appPath?.takeIf { it.isNotBlank() }?.let { p ->
                val f = File(p)
                // Accepted directly only when the path is itself an .exe outside the bundled
                // runtime, is not a JVM launcher, exists, and has a runtime or app folder beside
                // it.
                if (f.name.lowercase().endsWith(".exe") &&
                    !p.contains("\\runtime\\", ignoreCase = true) &&
                    f.name.lowercase() !in listOf("java.exe", "javaw.exe") &&
                    f.exists() && isInstallDir(f)) {
                    return@let f.absolutePath
                }
                var dir = f.parentFile
                // Otherwise looks for incy.exe in up to four ancestor directories, starting from
                // the launcher's own folder.
                repeat(4) {
                    val candidate = dir?.let { File(it, "incy.exe") }
                    if (candidate?.exists() == true && isInstallDir(candidate)) {
                        return@let candidate.absolutePath
                    }
                    dir = dir?.parentFile
                }
                null
            }

            if (exePath == null) {
                System.err.println("[SingleInstance] Skipping URL scheme registration — couldn't find a usable incy.exe path (got: $appPath)")
                return
            }
            System.err.println("[SingleInstance] Registering incy:// with exe: $exePath")

            val commands = mutableListOf<List<String>>()

            // App-schemes: always register.
            // Proxy-schemes: only when no handler exists yet or the existing one
            // already points at our exe, so another client's handler is not overwritten.
            val protocolSchemesToRegister = PROXY_SCHEMES.filter { scheme ->
                registryValueMatches(scheme, exePath)
            }

            for (scheme in APP_SCHEMES + protocolSchemesToRegister) {
                commands.add(listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme",
                    "/ve", "/d", "URL:$scheme Protocol", "/f"))
                commands.add(listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme",
                    "/v", "URL Protocol", "/d", "", "/f"))
                commands.add(listOf("reg", "add", "HKCU\\Software\\Classes\\$scheme\\shell\\open\\command",
                    "/ve", "/d", "\"$exePath\" \"%1\"", "/f"))
            }

            // Best-effort: each command gets at most 3 seconds.
            for (cmd in commands) {
                // Output is not read; a command that times out is left running and the next one
                // starts anyway.
                ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(3, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            System.err.println("[SingleInstance] URL scheme registration failed: ${e.message}")
        }
    }

    /**
     * Returns true when the registry value leaf at
     * `HKCR\<scheme>\shell\open\command` (default value) lets us safely write
     * our entry without clobbering another handler. We accept two cases:
     *   - The leaf doesn't exist (`reg query` exits non-zero) — fresh write.
     *   - The leaf already points at our exe — our own leftover.
     * Anything else (another client's command line) is left intact.
     */
    private fun registryValueMatches(scheme: String, expectedExePath: String): Boolean {
        return try {
            val process = ProcessBuilder(
                "reg", "query",
                "HKCR\\$scheme\\shell\\open\\command", "/ve",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // If the query takes longer than 3 seconds, exitValue throws, and the catch treats the
            // scheme as not ours.
            process.waitFor(3, TimeUnit.SECONDS)
            // Non-zero exit code means "value not found" — proceed.
            if (process.exitValue() != 0) return true
            // Otherwise the call returned a value; only overwrite when it
            // points at our own executable path.
            output.contains(expectedExePath, ignoreCase = true)
        } catch (_: Exception) {
            // On any error the scheme is not claimed.
            false
        }
    }

    private fun isInstallDir(exe: File): Boolean {
        val dir = exe.parentFile ?: return false
        return File(dir, "runtime").isDirectory || File(dir, "app").isDirectory
    }

    // Register the current executable as a handler for incy:// and recognized
    // proxy schemes on Linux. Creates/updates a shared incy.desktop in the
    // user's applications directory. Proxy schemes already handled by another
    // desktop entry are not claimed.
    @JvmStatic fun registerLinuxScheme() {
        if (!OsDetector.isLinux) return
        try {
            val appsDir = File(System.getProperty("user.home"), ".local/share/applications")
            appsDir.mkdirs()
            // Installed locations win over the running command, so a development run still
            // registers the packaged binary when one is present.
            val exe = listOf("/opt/incy/bin/incy", "/usr/bin/incy", "/usr/local/bin/incy")
                .firstOrNull { File(it).exists() }
                ?: ProcessHandle.current().info().command().orElse(null)
                ?: return
            val mimeTypes = (APP_SCHEMES + PROXY_SCHEMES).joinToString("") { "x-scheme-handler/$it;" }
            // The desktop file always lists every proxy scheme in MimeType, even the ones left to
            // other handlers below; only the xdg-mime default decides ownership.
            File(appsDir, "incy.desktop").writeText("""
                [Desktop Entry]
                Name=INCY
                Comment=INCY Client
                Exec="$exe" %u
                Icon=incy
                Terminal=false
                Type=Application
                Categories=Network;VPN;
                MimeType=$mimeTypes
                StartupWMClass=incy
            """.trimIndent())

            // Query existing handlers per scheme. If one is set and it isn't us,
            // leave it alone. If the query fails, the scheme is not claimed either.
            val proxyToClaim = PROXY_SCHEMES.filter { scheme ->
                val current = try {
                    val p = ProcessBuilder("xdg-mime", "query", "default", "x-scheme-handler/$scheme")
                        .redirectErrorStream(true)
                        .start()
                    val out = p.inputStream.bufferedReader().readText().trim()
                    p.waitFor(5, TimeUnit.SECONDS)
                    out
                } catch (_: Exception) { "?" }
                when {
                    current.isEmpty() -> true  // unclaimed → safe to claim
                    current == "incy.desktop" -> true  // already ours → idempotent
                    else -> false  // claimed by another handler
                }
            }

            val mimeList = (APP_SCHEMES + proxyToClaim).map { "x-scheme-handler/$it" }
            val cmd = listOf("xdg-mime", "default", "incy.desktop") + mimeList
            ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
                .waitFor(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Linux URL scheme registration failed: ${e.message}")
        }
    }

    // Wire-level sentinel for IPC. Not a real URL.
    const val SHOW_SIGNAL = "__SHOW__"
}
