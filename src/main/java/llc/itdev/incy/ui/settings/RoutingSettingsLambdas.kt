/*
 * Holds ready-made composable lambdas for the routing settings screen: two 50 dp spacers and three
 * icons (edit, copy, share). Each lambda is a val built once with the object, so every caller gets
 * the same instance on each use rather than a new lambda.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RoutingSettingsLambdas {
    /**
     * The LazyItemScope receiver matches the content type of a lazy list item, so this can be
     * passed straight as an item's content.
     */
    val itemSpacerLambda: (@Composable LazyItemScope.() -> Unit) = { ItemSpacer() }
    val editIconLambda: (@Composable () -> Unit) = { EditIcon() }
    val copyIconLambda: (@Composable () -> Unit) = { CopyIcon() }
    val shareIconLambda: (@Composable () -> Unit) = { ShareIcon() }
    val listSpacerLambda: (@Composable LazyItemScope.() -> Unit) = { ListSpacer() }

    @Composable
    private fun ItemSpacer() {
        Spacer(Modifier.height(50.dp))
    }

    @Composable
    private fun EditIcon() {
        // A null contentDescription makes accessibility services skip the icon, so the button or
        // row holding it must describe the action.
        Icon(Icons.Default.Edit, contentDescription = null)
    }

    @Composable
    private fun CopyIcon() {
        Icon(Icons.Default.ContentCopy, contentDescription = null)
    }

    @Composable
    private fun ShareIcon() {
        Icon(Icons.Default.Share, contentDescription = null)
    }

    @Composable
    private fun ListSpacer() {
        // Same height as ItemSpacer, kept as a separate function.
        Spacer(Modifier.height(50.dp))
    }
}
