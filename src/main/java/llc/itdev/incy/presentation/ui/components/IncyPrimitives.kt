/*
 * A shared card surface modifier whose unset arguments fall back to the theme's composition-local
 * colors and dimensions.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import llc.itdev.incy.theme.ThemeLocals.LocalDimens
import llc.itdev.incy.theme.LocalColors as localColors

/**
 * Surface modifier: card fill, 1dp border, rounded clip.
 */
@Composable
fun Modifier.incySurface(
    shape: RoundedCornerShape? = null,
    color: Color? = null,
    borderColor: Color? = null
): Modifier {
    val colors = localColors.current
    val dim = LocalDimens.current
    val s = shape ?: RoundedCornerShape(dim.radius.card)
    // Clipping before the background keeps the fill inside the rounded corners, and the border
    // reuses s so its outline matches the clip.
    return this
        .clip(s)
        .background(color ?: colors.card)
        .border(1.dp, borderColor ?: colors.border, s)
}
