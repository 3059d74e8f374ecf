/*
 * Holds one picker entry's name, path and optional icon key.
 */
package llc.itdev.incy.ui.settings

data class AppPickerEntry(
    val name: String,
    val path: String,
    val icon: String?,
)
