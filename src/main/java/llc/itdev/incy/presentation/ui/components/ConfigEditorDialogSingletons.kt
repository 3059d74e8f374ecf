/*
 * Holds composable icon lambdas as object-level values, so each is created once and the same
 * instance can be passed to the dialog's icon slots.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ConfigEditorDialogSingletons {

    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }

    /**
     * The copy icon is fixed at 16 dp, while the close icon keeps Icon's default size.
     */
    val copyIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copy", modifier = Modifier.size(16.dp))
    }
}
