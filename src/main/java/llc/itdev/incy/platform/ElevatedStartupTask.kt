package llc.itdev.incy.platform

/**
 * The elevated startup task: a task that starts INCY with administrator rights at logon.
 */
internal interface ElevatedStartupTask {
    /** True when the user can approve an elevation prompt. */
    fun canElevateUser(): Boolean

    /** True when the task exists for this user and starts [exe]. */
    fun matches(exe: String): Boolean

    /** Creates or updates the task; [allowPrompt] permits asking for administrator approval. */
    fun install(exe: String, allowPrompt: Boolean)

    fun remove()
}
