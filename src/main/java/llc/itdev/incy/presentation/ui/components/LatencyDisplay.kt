/*
 * Draws a four-bar signal indicator for a latency value, coloring the lit bars and painting the
 * rest in the theme's tertiary text color.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import llc.itdev.incy.theme.LocalColors

@Composable
fun SignalBars(latencyMs: Int, color: Color) {
    val colors = LocalColors.current
    // Lower latency lights up more bars
    val barCount = when {
        // Bounds are exclusive, so 150 ms and exactly 100 ms both give 3 bars, and 500 ms or more
        // gives 1.
        latencyMs < 100 -> 4; latencyMs < 200 -> 3; latencyMs < 500 -> 2; else -> 1
    }
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Bottom) {
        for (i in 1..4) {
            val active = i <= barCount
            // Heights rise 3 dp per bar (7, 10, 13, 16 dp), bottom-aligned by the Row.
            Box(Modifier.width(3.dp).height((4 + i * 3).dp).background(
                if (active) color else colors.textTertiary, RoundedCornerShape(1.dp)))
        }
    }
}
