/*
 * Points the Linux desktop proxy settings at a loopback mixed port by writing GNOME gsettings
 * keys, KDE kioslaverc entries and XFCE xfconf properties, each through a SystemProxyJournal built
 * from backend-specific read and write lambdas and a per-backend JSON file under
 * LinuxPaths.configDir. enable always calls disable first, so any backend that still has a journal
 * file is restored before new values are written. restore only touches backends whose journal file
 * exists. Every external tool runs through command, and checked turns a non-zero exit into an
 * exception. enable, disable and the startup recovery are synchronized on the object.
 */
package llc.itdev.incy.platform

import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Configures the desktop-wide proxy for whichever supported Linux desktop settings stores are
 * present: GSettings (GNOME schema), KDE 6 (with KDE 5 fallback) through kioslaverc, and the
 * running XFCE session when xfconf-query is available. Previous values are journaled so they
 * can be restored.
 */
object LinuxSystemProxy : ProxyController {
    private const val GNOME_SCHEMA = "org.gnome.system.proxy"
    private const val XFCE_CHANNEL = "xfce4-settings"
    private const val XFCE_HOST = "/proxy/http/host"
    private const val XFCE_PORT = "/proxy/http/port"

    /**
     * Only NoProxyFor is left out of the keys passed as unverifiableKeys for KDE.
     */
    private val kdeKeys = setOf(
        "httpProxy", "httpsProxy", "socksProxy", "NoProxyFor", "ProxyType"
    )
    private val gnomeKeys = setOf(
        "http/host", "http/port", "https/host", "https/port",
        "socks/host", "socks/port", "ignore-hosts", "mode"
    )
    private val xfceKeys = setOf(XFCE_HOST, XFCE_PORT)

    /** Points the desktop proxy settings at the loopback listener on [mixedPort]. */
    @Synchronized
    override fun enable(mixedPort: Int, customBypass: String) {
        // An out-of-range port throws IllegalArgumentException before any setting is touched.
        require(mixedPort in 1..65535)
        // If restoring an earlier journal fails, the exception propagates and no new values are
        // applied.
        disable()
        // The variable may hold several colon-separated names, e.g. "ubuntu:GNOME" gives
        // ["ubuntu", "gnome"]; if it is unset the list is [""], which matches no desktop.
        val desktop = System.getenv("XDG_CURRENT_DESKTOP").orEmpty()
            .lowercase(Locale.ROOT).split(':').map { it.trim() }
        // Semicolons, commas and line breaks all separate entries, e.g. "a.com; b.com,,\n" gives
        // ["a.com", "b.com"].
        val bypass = customBypass.split(';', ',', '\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // GNOME is detected by the installed schema rather than the desktop name, so it is also
        // applied on KDE or XFCE sessions that have the schema.
        val gnomeAvailable = hasCommand("gsettings") &&
            checked("gsettings", "list-schemas").lineSequence()
                .any { it == GNOME_SCHEMA }
        var applied = false

        if (desktop.any { it == "kde" || it == "plasma" }) {
            val journal = kdeJournal()
            // kdeJournal returns null when neither KDE 6 nor KDE 5 tools are on PATH; KDE is then
            // skipped without error.
            if (journal != null) {
                // The built-in local ranges come first, and distinct drops any of them that the
                // user repeated in the bypass list.
                val local = listOf("localhost", "127.0.0.1", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16")
                journal.apply(linkedMapOf(
                    "httpProxy" to "http://127.0.0.1:$mixedPort",
                    "httpsProxy" to "http://127.0.0.1:$mixedPort",
                    "socksProxy" to "socks://127.0.0.1:$mixedPort",
                    "NoProxyFor" to (local + bypass).distinct().joinToString(","),
                    "ProxyType" to "1"
                ))
                applied = true
            }
        }
        // Only the HTTP host and port are set for XFCE; the bypass list is not used here.
        if (desktop.any { it == "xfce" || it == "xfce4" } && hasCommand("xfconf-query")) {
            xfceJournal().apply(linkedMapOf(
                XFCE_HOST to "127.0.0.1",
                XFCE_PORT to mixedPort.toString()
            ))
            applied = true
        }
        if (gnomeAvailable) {
            val local = listOf("localhost", "127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "::1")
            gnomeJournal().apply(linkedMapOf(
                "http/host" to "'127.0.0.1'",
                "http/port" to mixedPort.toString(),
                "https/host" to "'127.0.0.1'",
                "https/port" to mixedPort.toString(),
                "socks/host" to "'127.0.0.1'",
                "socks/port" to mixedPort.toString(),
                "ignore-hosts" to (local + bypass).distinct().joinToString(prefix = "[", postfix = "]", transform = ::gvariantString),
                "mode" to "'manual'"
            ))
            applied = true
        }
        // This throws IllegalStateException, which happens after disable has already restored any
        // earlier state.
        if (!applied) error("No supported Linux system proxy backend is available")
    }

    @Synchronized
    override fun disable() = restore(onlyStale = false)

    @Synchronized
    fun restoreOnStartupIfStale() {
        // On other systems startup recovery is a no-op.
        if (!OsDetector.isLinux) return
        try {
            restore(onlyStale = true)
        } catch (error: Exception) {
            System.err.println("[LinuxSystemProxy] Startup proxy recovery incomplete; journals retained")
        }
    }

    private fun restore(onlyStale: Boolean) {
        // Backends are restored in the order gnome, xfce, kde.
        val journals = mapOf(
            "gnome" to ::gnomeJournal,
            "xfce" to ::xfceJournal,
            "kde" to ::kdeJournal
        )
        var failure: Exception? = null
        journals.forEach { (name, factory) ->
            if (Files.notExists(journalFile(name).toPath())) return@forEach
            try { (factory() ?: error("Could not access the $name system proxy")).restore(onlyStale) }
            catch (error: Exception) {
                // The first failure is kept and later ones are attached as suppressed, so every
                // backend is attempted before anything is thrown.
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        }
        failure?.let { throw it }
    }

    private fun journalFile(backend: String) =
        File(LinuxPaths.configDir, "proxy-$backend.json")

    private fun gnomeJournal() = SystemProxyJournal(
        journalFile("gnome"),
        gnomeKeys,
        read = { key ->
            checked("gsettings", "get", gnomeSchema(key), key.substringAfter('/'))
        },
        write = { key, value ->
            checked("gsettings", "set", gnomeSchema(key), key.substringAfter('/'), checkNotNull(value))
        },
        unverifiableKeys = gnomeKeys - "ignore-hosts")

    /**
     * "http/host" maps to schema org.gnome.system.proxy.http with key host, while "mode" stays on
     * the base schema with key mode.
     */
    private fun gnomeSchema(key: String) =
        if (key.contains('/')) "$GNOME_SCHEMA.${key.substringBefore('/')}" else GNOME_SCHEMA

    /** Encodes a value as a GVariant string literal accepted by `gsettings`. */
    internal fun gvariantString(value: String): String {
        // Double quotes are used when the value has a single quote, e.g. it's becomes "it's"; only
        // the chosen quote and backslash are escaped among printable characters.
        val quote = if ('\'' in value) '"' else '\''
        return buildString {
            append(quote)
            value.forEach { character ->
                when (character) {
                    quote, '\\' -> append('\\').append(character)
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    '\u000B' -> append("\\v")
                    '\u0007' -> append("\\a")
                    else -> append(character)
                }
            }
            append(quote)
        }
    }

    private fun kdeJournal(): SystemProxyJournal? {
        // KDE 6 tools are preferred, and a version is chosen only if both its reader and writer
        // are on PATH.
        val tool = listOf(6, 5).firstOrNull {
            hasCommand("kreadconfig$it") && hasCommand("kwriteconfig$it")
        } ?: return null
        val prefix = arrayOf("--file", "kioslaverc", "--group", "Proxy Settings", "--key")
        // This sentinel is passed as the default, so an absent key reads as null and can be told
        // apart from an empty value.
        val absent = "__incy_proxy_key_absent__"
        return SystemProxyJournal(
            journalFile("kde"),
            kdeKeys,
            read = { key ->
                val value = checked("kreadconfig$tool", *prefix, key, "--default", absent)
                value.takeUnless { it == absent }
            },
            write = { key, value ->
                if (value == null) checked("kwriteconfig$tool", *prefix, key, "--delete")
                else checked("kwriteconfig$tool", *prefix, key, "--", value)
            },
            notify = {
                checked(
                    "dbus-send", "--session", "--type=signal", "/KIO/Scheduler",
                    "org.kde.KIO.Scheduler.reparseSlaveConfiguration", "string:"
                )
            },
            unverifiableKeys = kdeKeys - "NoProxyFor")
    }

    private fun xfceJournal() = SystemProxyJournal(
        journalFile("xfce"),
        xfceKeys,
        read = { key ->
            val result = command("xfconf-query", "-c", XFCE_CHANNEL, "-p", key)
            when {
                result.code == 0 -> result.requireSuccess("xfconf-query")
                result.output.contains(
                    "Property \"$key\" does not exist on channel \"$XFCE_CHANNEL\""
                ) -> null
                else -> result.requireSuccess("xfconf-query")
            }
        },
        write = { key: String, value: String? ->
            if (value == null) {
                checked("xfconf-query", "-c", XFCE_CHANNEL, "-p", key, "-r")
            } else {
                // The host is stored as a string and the port as an int; -n creates the property
                // if it does not exist.
                val type = if (key == XFCE_HOST) "string" else "int"
                checked(
                    "xfconf-query", "-c", XFCE_CHANNEL, "-p", key,
                    "-n", "-t", type, "-s", value
                )
            }
        },
        unverifiableKeys = xfceKeys)

    /**
     * Empty PATH entries are skipped, and a name counts only if it is a regular executable file.
     */
    private fun hasCommand(name: String) = System.getenv("PATH").orEmpty()
        .split(File.pathSeparatorChar)
        .any { directory ->
            directory.isNotEmpty() && File(directory, name).let {
                it.isFile && it.canExecute()
            }
        }

    private data class Result(val code: Int, val output: String) {
        fun requireSuccess(command: String): String {
            check(code == 0) { "$command proxy command failed (exit $code)" }
            return output
        }
    }

    private fun checked(vararg args: String) =
        command(*args).requireSuccess(args.first())

    private fun command(vararg command: String): Result {
        // Merging stderr into stdout lets one reader drain both streams, and its text is included
        // in the output that xfceJournal inspects.
        val process = ProcessBuilder(*command).redirectErrorStream(true).apply {
            environment()["LC_ALL"] = "C.UTF-8"
        }.start()
        // The output is drained on a separate daemon thread so a chatty child cannot fill the
        // pipe and block, which would make waitFor hit the five-second limit.
        val output = FutureTask {
            process.inputStream.bufferedReader().use { it.readText() }
        }
        Thread(output).apply { isDaemon = true }.start()
        try {
            check(process.waitFor(5, TimeUnit.SECONDS)) {
                "${command.first()} proxy command timed out"
            }
            // The reader gets one more second to finish; one trailing line break is stripped, e.g.
            // "'manual'\r\n" becomes "'manual'".
            return Result(process.exitValue(), output.get(1, TimeUnit.SECONDS).removeSuffix("\n").removeSuffix("\r"))
        } finally {
            // This kills the child if it timed out or if anything above threw while it was still
            // running.
            if (process.isAlive) process.destroyForcibly()
        }
    }

}
