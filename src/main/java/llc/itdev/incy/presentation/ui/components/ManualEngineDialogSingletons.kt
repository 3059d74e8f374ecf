/*
 * Provides fixed Save and Cancel labels as RowScope composables that fit button content slots,
 * created once and reused across compositions.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ManualEngineDialogSingletons {

    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
