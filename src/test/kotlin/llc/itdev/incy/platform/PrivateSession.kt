package llc.itdev.incy.platform

import java.io.File

/**
 * Tests that change desktop settings run only in a private session: XDG_CONFIG_HOME inside the temp
 * directory (and, for D-Bus services, a session bus), as `.ci/run` sets up with dbus-run-session.
 */
internal fun privateConfigHome(): Boolean =
    System.getenv("XDG_CONFIG_HOME")?.startsWith(System.getProperty("java.io.tmpdir")) == true

internal fun privateDesktopSession(): Boolean =
    privateConfigHome() && System.getenv("DBUS_SESSION_BUS_ADDRESS") != null

internal fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // Output is read fully before waitFor, so a full pipe cannot block the child process.
    val output = process.inputStream.bufferedReader().readText().trim()
    process.waitFor()
    return output
}

/**
 * An unset PATH counts as empty, so no command is found.
 */
internal fun hasCommand(name: String): Boolean = System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .any { File(it, name).canExecute() }
