/*
 * Holds fixed composable texts for a dialog: Continue and Cancel button contents, typed with
 * RowScope receivers for button slots, and a plain title lambda.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OpenConnectChallengeDialogSingletons {

    val continueButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val titleLambda: @Composable () -> Unit = {
        Text("Two-factor authentication")
    }
}
