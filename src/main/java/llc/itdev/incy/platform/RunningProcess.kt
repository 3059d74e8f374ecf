/*
 * Holds one running process's id, name and executable path; equality compares all three.
 */
package llc.itdev.incy.platform

data class RunningProcess(
    val pid: Int,
    val name: String,
    val executablePath: String
)
