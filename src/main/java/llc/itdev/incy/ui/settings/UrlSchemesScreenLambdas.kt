/*
 * Provides one composable lazy-list item lambda, created once as an object val, that forwards its
 * LazyItemScope receiver to a private function emitting a spacer.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Extracted lambda wrappers from URLSchemesScreen.kt.
 */
object UrlSchemesScreenLambdas {
    val urlSchemesSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        renderUrlSchemesSpacer(this)
    }

    /**
     * Emits a 20.dp vertical gap, the same height as each settings spacer.
     */
    @Composable
    private fun renderUrlSchemesSpacer(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }
}
