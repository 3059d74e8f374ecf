/*
 * Holds one bold 14 sp button label as a RowScope composable, kept as a single object value so it
 * is built once and reused.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object UpdateDialogOverlaySingletons {

    val downloadButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Скачать", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
