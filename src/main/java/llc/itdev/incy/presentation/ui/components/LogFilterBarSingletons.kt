/*
 * Keeps one search-icon composable as a shared object value; the null contentDescription leaves
 * the icon without an accessibility label.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object LogFilterBarSingletons {

    val searchIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
}
