package llc.itdev.incy.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Gaps and paddings, from the smallest to the largest. */
data class Spacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val small: Dp = 8.dp,
    val medium: Dp = 12.dp,
    val large: Dp = 16.dp,
)

/** Corner radii. */
data class Radius(
    val sm: Dp = 6.dp,
    val md: Dp = 10.dp,
    val xl: Dp = 16.dp,
    val small: Dp = 8.dp,
    val medium: Dp = 12.dp,
    val large: Dp = 16.dp,
    val card: Dp = 12.dp,
)
