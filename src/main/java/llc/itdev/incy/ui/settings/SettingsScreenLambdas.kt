/*
 * Holds seven composable item lambdas for a lazy list, each adding a 20.dp vertical gap. Each
 * lambda hands its LazyItemScope receiver to a matching private render function, which emits the
 * Spacer. Because they are vals of an object, each lambda is created once and the same instance is
 * returned on every access.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Extracted lambda wrappers from SettingsScreen.kt.
 */
object SettingsScreenLambdas {
    /**
     * The lambda's receiver is the list item scope; passing this explicitly lets the private
     * function, which has no receiver, take it as a parameter.
     */
    val settingsSpacerLambda1: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer1(this)
    }
    val settingsSpacerLambda2: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer2(this)
    }
    val settingsSpacerLambda3: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer3(this)
    }
    val settingsSpacerLambda4: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer4(this)
    }
    val settingsSpacerLambda5: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer5(this)
    }
    val settingsSpacerLambda6: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer6(this)
    }
    val settingsSpacerLambda7: @Composable LazyItemScope.() -> Unit = {
        renderSettingsSpacer7(this)
    }

    /**
     * Each numbered render function emits its own 20.dp spacer, so changing one gap's height
     * leaves the other six gaps untouched.
     */
    @Composable
    private fun renderSettingsSpacer1(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer2(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer3(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer4(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer5(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer6(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }

    @Composable
    private fun renderSettingsSpacer7(scope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
    }
}
