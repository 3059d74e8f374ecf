/*
 * Groups four shadow elevation levels, from 0 to 14 dp, as defaults.
 */
package llc.itdev.incy.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class Elevation(
    val none: Dp = 0.dp,
    val soft: Dp = 2.dp,
    val medium: Dp = 6.dp,
    val lifted: Dp = 14.dp,
)
