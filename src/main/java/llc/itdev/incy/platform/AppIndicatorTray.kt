/*
 * Starts a Python tray helper as a child process, waits up to three seconds for its first stdout
 * line, and then lets callers push JSON lines to it while a daemon reader thread turns its output
 * into menu and activate callbacks. Calls to update do nothing until start has opened the pipe and
 * set running. The running flag is shared by the reader thread, update and stop. The reader clears
 * it when the helper's stdout ends or fails, so later updates are dropped without error. On any
 * failed launch, start calls stop itself, which closes the pipe, destroys the process and deletes
 * the extracted script.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives a Python AppIndicator helper (incy-tray.py) over its stdin/stdout.
 *
 * Each update is written as one JSON line; the helper reports "CLICK <id>" / "ACTIVATE"
 * events on stdout. A first line of "UNSUPPORTED" means the helper cannot show a tray.
 */
class AppIndicatorTray(
    private val onMenuClick: (String) -> Unit,
    private val onActivate: () -> Unit
) {
    private var process: Process? = null
    private var writer: OutputStreamWriter? = null
    /**
     * Set by start once the pipe is open and cleared by stop or by the reader thread when stdout
     * ends; it is atomic because the reader thread writes it.
     */
    private val running = AtomicBoolean(false)
    private var scriptFile: File? = null

    /**
     * Returns true only when the helper is alive and either sent a first line other than
     * UNSUPPORTED or stayed silent through the whole wait. Every false result after the launch
     * goes through stop.
     */
    fun start(): Boolean {
        if (!OsDetector.isLinux) return false
        val python = findPython() ?: run {
            AppLogger.warn(TAG, "no python3 on PATH — AppIndicator tray unavailable")
            return false
        }
        val script = extractScript() ?: return false
        scriptFile = script

        return try {
            val pb = ProcessBuilder(python, script.absolutePath)
            // Keeps stderr apart from stdout, so only the helper's protocol lines reach
            // handleLine.
            pb.redirectErrorStream(false)
            val proc = pb.start()
            process = proc
            writer = OutputStreamWriter(proc.outputStream, Charsets.UTF_8)
            running.set(true)

            val pending = ArrayDeque<String>()
            val handshakeLock = Object()
            var handshakeReceived = false
            var handshakeClosed = false

            val reader = Thread({
                try {
                    proc.getInputStream().bufferedReader(Charsets.UTF_8).use { br ->
                        val first: String? = br.readLine()
                        // Both flags are written under handshakeLock and announced with notifyAll,
                        // so the waiting start thread sees them. A null first line means the
                        // helper closed stdout at once.
                        synchronized(handshakeLock) {
                            if (first == null || first.trim() == "UNSUPPORTED") {
                                handshakeReceived = false
                            } else {
                                handshakeReceived = true
                                pending.addLast(first)
                            }
                            handshakeClosed = true
                            handshakeLock.notifyAll()
                        }
                        var line: String? = first
                        while (line != null) {
                            handleLine(line.trim())
                            line = br.readLine()
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // Once stdout ends or reading throws, running is cleared so update no longer
                    // writes to a dead helper.
                    running.set(false)
                }
            }, "incy-tray-reader")
            // Daemon, so a helper that never closes stdout does not keep the JVM alive.
            reader.isDaemon = true
            reader.start()

            synchronized(handshakeLock) {
                // Waits at most 3000 ms. The loop re-checks the flag because wait can return
                // early, and it recomputes the remaining time on each pass.
                val deadline = System.currentTimeMillis() + 3000
                while (!handshakeClosed && System.currentTimeMillis() < deadline) {
                    handshakeLock.wait(deadline - System.currentTimeMillis())
                }
            }

            while (pending.isNotEmpty()) {
                handleLine(pending.removeFirst().trim())
            }

            if (!handshakeReceived && !handshakeClosed && proc.isAlive) {
                // No answer within the timeout while the helper still runs: assume it works.
                handshakeReceived = true
            }
            // A positive handshake still counts only if the process has not exited by now.
            val usable = handshakeReceived && proc.isAlive

            if (!usable) {
                AppLogger.warn(TAG, "AppIndicator helper not usable — falling back to AWT")
                stop()
                return false
            }
            AppLogger.info(TAG, "AppIndicator tray started")
            true
        } catch (e: Exception) {
            AppLogger.warn(TAG, "AppIndicator tray start failed: ${e.message}")
            stop()
            false
        }
    }

    private fun handleLine(line: String) {
        when {
            // The line arrives trimmed, so "CLICK  quit" gives the id "quit". Any other line is
            // ignored.
            line.startsWith("CLICK ") -> onMenuClick(line.removePrefix("CLICK ").trim())
            line == "ACTIVATE" -> onActivate()
        }
    }

    /**
     * Synchronized so that JSON lines from different threads are not interleaved on the pipe. Each
     * line is flushed at once so the helper sees it without waiting for a buffer. Write failures
     * are logged and swallowed.
     */
    @Synchronized
    fun update(json: String) {
        val w = writer ?: return
        if (!running.get()) return
        try {
            w.write(json)
            w.write("\n")
            w.flush()
        } catch (e: Exception) {
            AppLogger.warn(TAG, "AppIndicator update failed: ${e.message}")
        }
    }

    /**
     * Can be called more than once, because each step is null-guarded and swallows exceptions.
     * Clearing running first makes later update calls return early.
     */
    fun stop() {
        running.set(false)
        try {
            writer?.close()
        } catch (_: Exception) {}
        try {
            process?.destroy()
        } catch (_: Exception) {}
        writer = null
        process = null
        try {
            scriptFile?.delete()
        } catch (_: Exception) {}
        scriptFile = null
    }

    /**
     * Returns the first of python3 or python whose --version exits with 0. A command that cannot
     * start throws and is skipped.
     */
    private fun findPython(): String? {
        for (cmd in listOf("python3", "python")) {
            try {
                val p = ProcessBuilder(cmd, "--version").redirectErrorStream(true).start()
                if (p.waitFor() == 0) return cmd
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun extractScript(): File? {
        return try {
            // Prefers the resource under /linux, then the root one. The return inside run leaves
            // extractScript with null.
            val res = javaClass.getResourceAsStream("/linux/incy-tray.py")
                ?: javaClass.getResourceAsStream("/incy-tray.py")
                ?: run {
                    AppLogger.warn(TAG, "incy-tray.py not found in resources")
                    return null
                }
            // Each start overwrites any earlier copy in the cache directory.
            val target = File(AppPaths.cacheDir, "incy-tray.py")
            target.parentFile?.mkdirs()
            res.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target
        } catch (e: Exception) {
            AppLogger.warn(TAG, "extract incy-tray.py failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "LinuxTray"

        /**
         * Off Linux this is always false. For example, XDG_SESSION_TYPE=Wayland with no
         * WAYLAND_DISPLAY gives true, because the session type is compared in lowercase.
         */
        fun isWayland(): Boolean {
            if (!OsDetector.isLinux) return false
            val wd = System.getenv("WAYLAND_DISPLAY")
            val sess = System.getenv("XDG_SESSION_TYPE")?.lowercase()
            return !wd.isNullOrBlank() || sess == "wayland"
        }

        /**
         * Runs the same probe as findPython but only reports whether either command works.
         */
        fun pythonAvailable(): Boolean {
            for (cmd in listOf("python3", "python")) {
                try {
                    val p = ProcessBuilder(cmd, "--version").redirectErrorStream(true).start()
                    if (p.waitFor() == 0) return true
                } catch (_: Exception) {
                }
            }
            return false
        }
    }
}
