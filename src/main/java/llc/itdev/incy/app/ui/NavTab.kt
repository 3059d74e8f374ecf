/*
 * Lists the sidebar tabs and the Material icon each one shows.
 */
package llc.itdev.incy.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Sidebar tabs, in display order. */
enum class NavTab(val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries, so moving an entry
     * changes both.
     */
    HOME(Icons.Default.Home),
    SERVERS(Icons.Default.Dns),
    SETTINGS(Icons.Default.Settings),
}
