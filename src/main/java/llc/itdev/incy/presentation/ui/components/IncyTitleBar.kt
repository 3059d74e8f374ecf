/*
 * Draws a 40 dp custom title bar for a Compose Desktop window, with the title and optional version
 * text on the left and minimize, maximize/restore and close buttons on the right. The whole bar
 * sits inside a window drag area, so its empty parts move the window. Minimize and maximize work
 * by writing straight to the passed WindowState, while close only calls the caller's onClose. Each
 * button keeps its own hover flag, set from pointer Enter/Exit events, which picks its background.
 * All colors except the close button's red come from the theme's composition local.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import llc.itdev.incy.theme.LocalColors as localColors

/**
 * Needs the window's WindowScope to build the drag area, so it has to be called from inside that
 * window's content.
 */
@Composable
fun IncyTitleBar(
    scope: WindowScope,
    state: WindowState,
    onClose: () -> Unit,
    title: String = "INCY",
    showVersion: Boolean = true
) {
    val colors = localColors.current

    // The drag area spans the full bar width and height, so the title row and the gap before the
    // buttons can be used to drag the window.
    scope.WindowDraggableArea(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colors.background)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.padding(start = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = colors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp
                )
                // The version label is a fixed literal, so it has to be edited by hand to change.
                // The spacer is placed only when the label is shown, so no stray 8 dp gap is left
                // when it is hidden.
                if (showVersion) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "v3.9.5", color = colors.textTertiary, fontSize = 11.sp)
                }
            }
            // Weight 1 takes all leftover row width, pushing the three 46 dp buttons against the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            // Only sets the minimized flag on the state; this bar offers no way back from
            // minimized.
            CaptionButton(onClick = { state.isMinimized = true }, hoverColor = colors.surface) {
                // Horizontal bar drawn as the minimize glyph
                Box(
                    modifier = Modifier
                        .width(10.dp)
                        .height(1.dp)
                        .semantics { contentDescription = "Minimize" }
                        .background(colors.textSecondary)
                )
            }
            // Any placement other than Maximized, including Fullscreen, goes to Maximized on
            // click, and Maximized goes back to Floating.
            CaptionButton(
                onClick = {
                    state.placement = if (state.placement == WindowPlacement.Maximized) {
                        WindowPlacement.Floating
                    } else {
                        WindowPlacement.Maximized
                    }
                },
                hoverColor = colors.surface
            ) {
                // Icon and description follow the current placement: FilterNone with "Restore"
                // while maximized, CropSquare with "Maximize" otherwise.
                val isMaximized = state.placement == WindowPlacement.Maximized
                val icon =
                    if (isMaximized) {
                        Icons.Default.FilterNone
                    } else Icons.Default.CropSquare

                val iconDescription = if (isMaximized) "Restore" else "Maximize"
                Icon(
                    imageVector = icon,
                    contentDescription = iconDescription,
                    modifier = Modifier.size(13.dp),
                    tint = colors.textSecondary
                )
            }
            CloseButton(onClick = onClose, iconColor = colors.textSecondary)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CaptionButton(
    onClick: () -> Unit,
    hoverColor: Color,
    content: @Composable () -> Unit
) {
    // Remembered per call site, so each button tracks hover on its own. It starts false, so a
    // pointer already over the button shows no highlight until an Enter event arrives.
    val isHovered = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .size(46.dp, 40.dp)
            .background(if (isHovered.value) hoverColor else Color.Transparent)
            .onPointerEvent(PointerEventType.Enter) { isHovered.value = true }
            .onPointerEvent(PointerEventType.Exit) { isHovered.value = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Same 46 by 40 dp hit box as CaptionButton. On hover it uses a fixed red background and turns the
 * icon white, instead of taking both colors from its parameters.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CloseButton(
    onClick: () -> Unit,
    iconColor: Color
) {
    val isHovered = remember { mutableStateOf(false) }
    // Hard-coded, so unlike the other buttons this hover color does not follow the theme.
    val closeHoverColor = Color(0xFFE81123)
    Box(
        modifier = Modifier
            .size(46.dp, 40.dp)
            .background(if (isHovered.value) closeHoverColor else Color.Transparent)
            .onPointerEvent(PointerEventType.Enter) { isHovered.value = true }
            .onPointerEvent(PointerEventType.Exit) { isHovered.value = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(15.dp),
            tint = if (isHovered.value) Color.White else iconColor
        )
    }
}
