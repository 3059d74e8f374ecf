/*
 * Holds default dp widths for a compact breakpoint and for the sidebar, master and detail panes.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class Pane(
    val compactBreakpoint: Dp = 720.dp,
    val sidebarWidth: Dp = 220.dp,
    val masterWidth: Dp = 340.dp,
    val detailMinWidth: Dp = 480.dp,
)
