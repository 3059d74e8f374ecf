/*
 * Registers, checks and deletes a Task Scheduler task whose name carries the current user's SID,
 * and cleans up an older task named "INCY". Each operation opens its own COM session through
 * scheduler, and ownership is decided by comparing a task's XML owner to this process's SID. When
 * the process is not an administrator, install and remove hand the work to an elevated copy of the
 * launcher through WindowsStartupHelper.elevate. Both paths then read the scheduler again to
 * confirm the result.
 */
package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.COM.COMException
import com.sun.jna.platform.win32.COM.COMInvokeException
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT

internal class ScheduledTaskAutostart : ElevatedStartupTask {
    /**
     * Computed once per instance and reused by taskName, so each Windows account gets its own task
     * name, for example "INCY Autostart-<sid>".
     */
    private val sid by lazy { currentSid() }
    private val taskName: String get() = "INCY Autostart-$sid"

    // S-1-5-32-544 is the built-in Administrators group
    override fun canElevateUser(): Boolean =
        Advapi32Util.getCurrentUserGroups().any { it.sidString == "S-1-5-32-544" }

    /**
     * An account name is resolved to a SID, and one that cannot be resolved counts as another
     * user. A different string starting with "S-1-" is another SID, so it is rejected without a
     * lookup.
     */
    private fun sameUser(value: String): Boolean = when {
        value == sid -> true
        !value.startsWith("S-1-") -> runCatching { Advapi32Util.getAccountByName(value).sidString == sid }
            .getOrDefault(false)
        else -> false
    }

    /**
     * A missing task yields null and so false.
     */
    override fun matches(exe: String): Boolean =
        scheduler { folder ->
            folder.taskXml(taskName)?.let { TaskDefinitions.matches(it, sid, exe, ::sameUser) } == true
        }

    fun legacyExists(): Boolean = scheduler { it.owned("INCY") }

    /**
     * The legacy task is deleted only when this user owns it, so another account's task stays.
     */
    fun removeLegacy() = scheduler {
        if (it.owned("INCY")) it.invoke("DeleteTask", "INCY", 0)
    }

    override fun install(exe: String, allowPrompt: Boolean) {
        require(isWindowsAppImage(java.io.File(exe))) { "INCY launcher or bundled runtime is missing" }
        if (!WindowsElevation.isAdministrator()) {
            check(allowPrompt) { "Configuring elevated autostart requires administrator approval" }
            // The elevated helper finds the executable again through getExePath, so a different
            // requested path is refused because the helper would register another file.
            val current = checkNotNull(WindowsAutostartManager.getExePath())
            check(java.io.File(current).canonicalFile == java.io.File(exe).canonicalFile)
            WindowsStartupHelper.elevate(action = "install", sid = sid)
        } else scheduler { folder ->
            folder.taskXml(taskName)?.let {
                // An existing task with this name is not overwritten when its owner resolves to
                // another account.
                check(sameUser(TaskDefinitions.owner(it))) { "INCY task belongs to another user" }
            }
            // 6 = create or update, 3 = interactive token logon
            folder.invoke(
                "RegisterTask", taskName, TaskDefinitions.create(sid, exe),
                6, sid, null,
                3, null
            )
            // The legacy task is deleted only after RegisterTask succeeds, so a failed
            // registration leaves the old task in place.
            if (folder.owned("INCY")) folder.invoke("DeleteTask", "INCY", 0)
        }
        // This check runs on both paths, so the helper's work is confirmed from this process too.
        check(matches(exe)) { "Windows did not save the elevated INCY startup task" }
    }

    override fun remove() {
        // When there is nothing to delete, this returns without asking for elevation.
        if (!scheduler { it.owned(taskName) || it.owned("INCY") }) return
        if (!WindowsElevation.isAdministrator()) {
            WindowsStartupHelper.elevate(action = "remove", sid = sid)
        } else {
            scheduler { folder ->
                listOf(taskName, "INCY").forEach { name ->
                    if (folder.owned(name)) folder.invoke("DeleteTask", name, 0)
                }
            }
        }
        check(!scheduler { it.owned(taskName) || it.owned("INCY") }) {
            "Windows did not remove the INCY startup task"
        }
    }

    private fun ComDispatchObject.owned(name: String): Boolean =
        taskXml(name)?.let { sameUser(TaskDefinitions.owner(it)) } == true

    // A missing task is reported as HRESULT 0x80070002 (file not found)
    private fun ComDispatchObject.taskXml(name: String): String? = try {
        // use closes the task object once its Xml is read.
        objectCall("GetTask", name).use { it.stringProperty("Xml") }
    } catch (exc: COMException) {
        val marker = -2147024894
        // The code can arrive as hresult or, for an invoke failure, as scode. Any other error
        // propagates.
        if (exc.hresult?.toInt() == marker || (exc as? COMInvokeException)?.scode == marker) null else throw exc
    }

    companion object {
        internal fun validateSid(sid: String) {
            // At least one sub-authority must follow the authority: "S-1-5-32-544" passes and
            // "S-1-5" fails.
            require(Regex("""S-1-[0-9]+(?:-[0-9]+)+""").matches(sid)) { "Invalid Windows user SID" }
        }

        internal fun currentSid(): String {
            val token = WinNT.HANDLEByReference()
            check(Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)) {
                "Cannot read Windows process identity (${Kernel32.INSTANCE.GetLastError()})"
            }
            return try {
                Advapi32Util.getTokenAccount(token.value).sidString.also(::validateSid)
            } finally {
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        }
    }

}
