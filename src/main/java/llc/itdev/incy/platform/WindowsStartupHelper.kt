/*
 * Relaunches the app elevated to change the startup task and handles that relaunched mode. elevate
 * starts the launcher with the "runas" verb and the arguments FLAG, action and SID, then waits for
 * it to exit. In the child process, run checks the same three-argument shape, administrator rights
 * and the SID, then calls ScheduledTaskAutostart directly. A timeout, failed wait or nonzero exit
 * code becomes an exception in the caller.
 */
package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.ptr.IntByReference
import java.io.File

object WindowsStartupHelper {
    internal const val FLAG = "--configure-windows-startup"

    /**
     * Only the first argument is checked here. validateArgs checks the rest.
     */
    fun requested(args: Array<String>): Boolean = args.firstOrNull() == FLAG

    internal fun validateArgs(args: Array<String>): Pair<String, String> {
        // For example [FLAG, "remove", sid]. Any extra or missing argument is rejected.
        val valid = args.size == 3 && requested(args) && args[1] in setOf("install", "remove")
        require(valid) { "Invalid Windows startup helper arguments" }
        ScheduledTaskAutostart.validateSid(args[2])
        return args[1] to args[2]
    }

    fun run(args: Array<String>) {
        val (action, sid) = validateArgs(args)
        check(OsDetector.isWindows && WindowsElevation.isAdministrator()) {
            "Startup helper requires Windows administrator approval"
        }
        // Approval given with a different administrator's credentials would run under that
        // account, so its task would be changed instead of this user's.
        check(ScheduledTaskAutostart.currentSid() == sid) {
            "Configure startup from the same Windows account that runs INCY"
        }
        val exe = WindowsAutostartManager.getExePath()
            ?: error("Packaged INCY launcher is missing")
        val manager = ScheduledTaskAutostart()
        // allowPrompt = false makes install throw instead of asking for elevation again.
        if (action == "install") manager.install(exe, allowPrompt = false) else manager.remove()
    }

    fun elevate(action: String, sid: String) {
        // The action and the SID contain no spaces, so the space-joined lpParameters splits back
        // into the same three arguments.
        validateArgs(arrayOf(FLAG, action, sid))
        val exe = WindowsAutostartManager.getExePath()
            ?: error("Packaged INCY launcher is missing")
        val parameters = ShellAPI.SHELLEXECUTEINFO()
        parameters.cbSize = parameters.size()
        // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC
        parameters.fMask = 0x40 or 0x100
        parameters.lpVerb = "runas"
        parameters.lpFile = exe
        parameters.lpDirectory = File(exe).parent
        parameters.lpParameters = "$FLAG $action $sid"
        // SW_HIDE
        parameters.nShow = 0
        // Returns false when the user cancels the prompt, as well as on other launch failures.
        check(Shell32.INSTANCE.ShellExecuteEx(parameters)) {
            "Windows startup configuration failed or administrator approval was cancelled " +
                "(${Kernel32.INSTANCE.GetLastError()})"
        }
        val process = parameters.hProcess ?: error("Windows did not return the startup helper process")
        try {
            // Waits at most 180,000 ms, which is three minutes.
            when (Kernel32.INSTANCE.WaitForSingleObject(process, 180_000)) {
                // WAIT_OBJECT_0
                0 -> Unit
                // WAIT_TIMEOUT
                258 -> {
                    // The helper may already have changed the task before it was stopped, which is
                    // why the message asks to verify the setting.
                    Kernel32.INSTANCE.TerminateProcess(process, 1)
                    error("Windows startup helper timed out; verify the startup setting before retrying")
                }
                else -> error("Cannot wait for Windows startup helper (${Kernel32.INSTANCE.GetLastError()})")
            }
            val code = IntByReference()
            check(Kernel32.INSTANCE.GetExitCodeProcess(process, code)) {
                "Cannot read Windows startup helper exit code"
            }
            check(code.value == 0) {
                "Windows startup configuration failed (${code.value}); see startup diagnostics"
            }
        } finally {
            // The process handle is closed on success, timeout and every error.
            Kernel32.INSTANCE.CloseHandle(process)
        }
    }
}
