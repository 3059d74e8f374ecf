/*
 * Provides one composable lazy-list item lambda that adds a vertical gap by forwarding its
 * LazyItemScope receiver to a private render function.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Extracted lambda wrappers from StatisticsScreen.kt.
 */
object StatisticsScreenLambdas {
    val statisticsSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        renderStatisticsSpacer(this)
    }

    /**
     * The height here is 16.dp, smaller than the 20.dp gaps of the settings lambdas.
     */
    @Composable
    private fun renderStatisticsSpacer(scope: LazyItemScope) {
        Spacer(Modifier.height(16.dp))
    }
}
