/*
 * Decides once, when the object is first initialised, whether this process is the primary
 * instance, and routes wake-up payloads from later launches to it. IS_PRIMARY picks the mechanism
 * by platform: an exclusive file lock on Linux, a listening Unix domain socket on mac and a named
 * mutex on Windows, with a directory of .url files as the fallback transport. A secondary reads
 * GOPHES_WAKEUP and hands it over. In the primary, background coroutines receive payloads and emit
 * them on urls. The mutable fields record what the primary holds, so that stop can close and clear
 * it.
 */
package llc.itdev.incy.service

import com.sun.jna.Memory
import com.sun.jna.platform.win32.Kernel32
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object SingleInstance {

    /**
     * There is no replay, so a payload emitted before anything collects urls is dropped. While
     * collectors are present, at most four payloads are buffered before emit suspends.
     */
    private val _urls = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val urls: SharedFlow<String> = _urls

    /**
     * This field keeps the file open because the tryLock in acquireUnixLock lasts only while this
     * file's channel stays open; stop closes it, which releases the lock.
     */
    private var lockFile: RandomAccessFile? = null
    private var serverChannel: ServerSocketChannel? = null
    private var ipcDir: Path? = null
    private var mutexHandle: Memory? = null

    private val WIN32_WM_PAYLOAD = 0xFFFE.toLong()

    /**
     * Every exception and any unrecognised platform yields true, so a process that cannot decide
     * treats itself as primary.
     */
    val IS_PRIMARY: Boolean = try {
        when {
            linux     -> acquireUnixLock()
            mac       -> acquireUnixSocket()
            windows   -> acquireWin32Mutex()
            else      -> true
        }
    } catch (e: Exception) {
        System.err.println("[SingleInstance] Failed to acquire single-instance lock: ${e.message}")
        true
    }

    /** Directory in which secondary instances drop `.url` files for the primary one. */
    private val fileIpcDir: File
        get() = File(System.getProperty("user.home"), ".gophes/ipc")

    /** Shortened form of an IPC payload for log output. */
    private fun String.describeUrl(): String = substringBefore('?')

    /**
     * Only one process at a time can hold the lock on ~/.gophes/locks/gophes.lock. The holder
     * becomes primary and starts polling the file IPC directory. If user.home is missing, locking
     * is skipped and the method returns true.
     */
    private fun acquireUnixLock(): Boolean {
        val home = System.getProperty("user.home") ?: return true
        val locks = File(home, ".gophes/locks").also { it.mkdirs() }
        val f = RandomAccessFile(File(locks, "gophes.lock"), "rw")
        lockFile = f
        val lock = f.channel.tryLock()
        return if (lock != null) {
            startFileIpcPoller()
            true
        } else {
            // A secondary forwards its wake-up value before returning false; the value is an empty
            // string when GOPHES_WAKEUP is unset.
            sendViaUnixSocket((System.getenv("GOPHES_WAKEUP") ?: "").normalizeUrlForIpc())
            false
        }
    }

    /**
     * Writes the whole payload to the socket at ipcSocketPath, then shuts down output so the
     * receiver's read returns -1. Any failure, including a connect with nobody listening, falls
     * back to writing a .url file.
     */
    private fun sendViaUnixSocket(payload: String) {
        try {
            val addr = UnixDomainSocketAddress.of(Path.of(ipcSocketPath()))
            SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                ch.connect(addr)
                val buf = ByteBuffer.wrap(payload.toByteArray(Charsets.UTF_8))
                while (buf.hasRemaining()) ch.write(buf)
                ch.shutdownOutput()
                System.err.println("[SingleInstance] Sent via Unix socket: ${payload.describeUrl()}")
            }
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Socket connect failed (${e.message}), falling back to file IPC")
            sendViaFileIpc(payload)
        }
    }


    /**
     * If a connect to an existing socket succeeds, another process is listening, so this one
     * returns false as a secondary without sending anything. Any exception while binding falls
     * back to the .owner-marker scheme in acquireViaFileIpc.
     */
    private fun acquireUnixSocket(): Boolean {
        return try {
            val socketPath = Path.of(ipcSocketPath())
            // A socket that accepts a connection belongs to a running primary; otherwise the file
            // is a leftover and is removed so bind does not fail on an existing path.
            if (Files.exists(socketPath) && runCatching {
                    SocketChannel.open(StandardProtocolFamily.UNIX).use { it.connect(UnixDomainSocketAddress.of(socketPath)) }
                }.isSuccess) return false
            Files.deleteIfExists(socketPath)
            Files.createDirectories(socketPath.parent)
            serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                .apply {
                    bind(UnixDomainSocketAddress.of(socketPath))
                    configureBlocking(true)
                }
            startSocketListener(serverChannel!!)
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Failed to create Unix socket IPC: ${e.message}")
            acquireViaFileIpc()
        }
    }

    /** Accepts connections until [stop] clears the server channel. */
    private fun startSocketListener(server: ServerSocketChannel) {
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                try {
                    // Each connection carries one message, read until end of stream, and blank
                    // messages are ignored.
                    val message = server.accept().use { readMessage(it) }
                    if (message.isNotBlank()) {
                        System.err.println("[SingleInstance] Received via Unix socket: ${message.describeUrl()}")
                        _urls.emit(message)
                    }
                } catch (_: Exception) {
                    // An accept or read failure ends the loop only after stop has set
                    // serverChannel to null; otherwise the loop keeps accepting.
                    if (serverChannel == null) return@launch
                }
            }
        }
    }

    private fun ipcSocketPath(): String {
        val home = System.getProperty("user.home") ?: return "/tmp/gophes.sock"
        return "$home/.gophes/gophes.sock"
    }

    /**
     * Reads until the peer closes its output, so a sender that never shuts down output blocks this
     * call. Bytes are collected before UTF-8 decoding, so a multi-byte character split across two
     * 4096-byte reads still decodes correctly.
     */
    private fun readMessage(ch: SocketChannel): String {
        val buf = ByteBuffer.allocate(4096)
        val baos = ByteArrayOutputStream()
        while (true) {
            buf.clear()
            val n = ch.read(buf)
            if (n == -1) break
            if (n == 0) continue
            baos.write(buf.array(), buf.arrayOffset(), n)
        }
        return baos.toString(Charsets.UTF_8).trim()
    }


    /**
     * Creates the named mutex as initially owned; a null handle returns true. GetLastError is read
     * straight after CreateMutex, before any other call can overwrite it.
     */
    private fun acquireWin32Mutex(): Boolean {
        val h = Kernel32.INSTANCE.CreateMutex(null, true, "Global\\Gophes")
            ?: return true
        val err = Kernel32.INSTANCE.GetLastError()
        mutexHandle = Memory(com.sun.jna.NativeLong.SIZE.toLong()).also {
            it.setPointer(0, h.pointer)
        }
        // When GetLastError returns 183, this process takes the secondary path: it gives
        // GOPHES_WAKEUP to MainWindow, calls signalPrimary and closes its own handle.
        return if (err == 183) {
            val payload = System.getenv("GOPHES_WAKEUP") ?: ""
            System.err.println("[SingleInstance] Secondary instance — sending WM_USER+WM_PAYLOAD with ${payload.describeUrl()}")
            MainWindow.wakeupPayload = payload
            MainWindow.signalPrimary()
            Kernel32.INSTANCE.CloseHandle(h)
            mutexHandle = null
            false
        } else {
            // The primary emits the decimal text of WIN32_WM_PAYLOAD on urls: 0xFFFE gives
            // "65534".
            startWin32WakeUp(WIN32_WM_PAYLOAD.toString())
            true
        }
    }

    private fun startWin32WakeUp(payload: String) {
        CoroutineScope(Dispatchers.Default).launch {
            System.err.println("[SingleInstance] Win32 wake-up: payload=${payload.describeUrl()}")
            _urls.emit(payload)
        }
    }

    /**
     * Each close is wrapped in runCatching and every field is nulled, so repeated calls do no
     * harm. Nulling serverChannel also lets the socket listener's loop exit on its next accept
     * failure. Deleting ipcDir succeeds only on an empty directory, and a failure is ignored.
     */
    fun stop() {
        runCatching { lockFile?.close() }
        runCatching { serverChannel?.close() }
        ipcDir?.let { runCatching { Files.deleteIfExists(it) } }
        serverChannel = null
        ipcDir = null
        mutexHandle = null
        lockFile = null
    }


    /**
     * A process that finds no .owner file in ~/.gophes/ipc creates it, starts the poller and
     * registers a shutdown hook that deletes the marker. A process that finds the marker writes
     * its payload there and returns false. Any exception returns true.
     */
    private fun acquireViaFileIpc(): Boolean {
        return try {
            val home = System.getProperty("user.home") ?: return true
            val dir = File(home, ".gophes/ipc")
            var ownerFile: Boolean
            // Ownership is the existence of the .owner marker; checking and creating it are
            // separate steps. A secondary leaves its payload for the owner's poller.
            if (File(dir, ".owner").exists()) {
                sendViaFileIpc(System.getenv("GOPHES_WAKEUP") ?: "")
                ownerFile = false
            } else {
                dir.mkdirs()
                File(dir, ".owner").createNewFile()
                ipcDir = dir.toPath()
                Runtime.getRuntime().addShutdownHook(Thread {
                    runCatching { File(dir, ".owner").delete() }
                })
                startFileIpcPoller()
                ownerFile = true
            }
            ownerFile
        } catch (_: Exception) {
            true
        }
    }

    /** Picks up, deletes and emits `.url` files every 300 ms, in name order. */
    private fun startFileIpcPoller() {
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                try {
                    // listFiles returns null for a missing directory, which is treated as empty.
                    // Sorting by name orders files from sendViaFileIpc by their millisecond
                    // prefix, oldest first. Each file is deleted before its text is emitted, and
                    // an unreadable file is still deleted and emits nothing.
                    val files = fileIpcDir.listFiles(FileFilter { it.extension == "url" }) ?: emptyArray()
                    for (file in files.sortedBy { it.name }) {
                        val text = try {
                            file.readText().trim()
                        } catch (_: Exception) {
                            ""
                        }
                        try {
                            file.delete()
                        } catch (_: Exception) { }
                        if (text.isNotBlank()) {
                            System.err.println("[SingleInstance] Received via file IPC: ${text.describeUrl()}")
                            _urls.emit(text)
                        }
                    }
                    delay(300)
                } catch (_: Exception) {
                    delay(300)
                }
            }
        }
    }

    fun sendViaFileIpc(payload: String) {
        try {
            val home = System.getProperty("user.home") ?: return
            val dir = File(home, ".gophes/ipc")
            dir.mkdirs()
            // The name is currentTimeMillis, a dash and the payload's hashCode in hex, for example
            // 1234-1f for a hash of 31. Identical payloads written in the same millisecond get the
            // same name, so the later write replaces the earlier one. Every failure, including a
            // missing user.home, is ignored.
            File(dir, "${System.currentTimeMillis()}-${payload.hashCode().toString(16)}.url").writeText(payload)
        } catch (_: Exception) { }
    }

}
