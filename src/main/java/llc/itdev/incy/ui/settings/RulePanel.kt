package llc.itdev.incy.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.platform.IconLoader
import llc.itdev.incy.presentation.ui.components.incySurface
import llc.itdev.incy.theme.LocalColors

/** The 32x32 icon of the program at [path] (or [icon]), a generic icon until it has loaded. */
@Composable
fun AppIcon(path: String, icon: String?) {
    val image by produceState<ImageBitmap?>(null, path, icon) { value = IconLoader.load(path, icon) }
    val bitmap = image
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = Modifier.size(32.dp))
    } else {
        Icon(Icons.Default.Apps, contentDescription = null, modifier = Modifier.size(32.dp), tint = LocalColors.current.textTertiary)
    }
}

/** One per-app rule row and the reads of the rule list state. */
internal object RulePanel {
    /** Match modes a rule can carry (stored as its label). */
    val matchModes = listOf("path", "name")

    fun readItems(items: State<List<String>>): List<String> = items.value

    fun readLabels(labels: State<Map<String, String>>): Map<String, String> = labels.value

    @Composable
    fun ruleItem(
        item: String,
        label: String?,
        enabled: Boolean,
        onRemove: () -> Unit,
        onChange: (String) -> Unit,
    ) {
        val colors = LocalColors.current
        val strings = LocalStrings.current
        var menuOpen by remember { mutableStateOf(false) }
        val modeText: (String?) -> String = { if (it == "name") strings.filename() else strings.fullPath() }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).incySurface().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppIcon(item, null)
            Column(Modifier.weight(1f)) {
                Text(item.substringAfterLast('/').substringAfterLast('\\'), color = colors.textPrimary, fontSize = 13.sp)
                Text(item, color = colors.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Box {
                TextButton(onClick = { menuOpen = true }, enabled = enabled) {
                    Text(modeText(label), color = colors.accent, fontSize = 12.sp)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    matchModes.forEach { mode ->
                        DropdownMenuItem(text = { Text(modeText(mode)) }, onClick = { menuOpen = false; onChange(mode) })
                    }
                }
            }
            IconButton(onClick = onRemove, enabled = enabled) {
                Icon(Icons.Default.Close, contentDescription = strings.removeRule(), tint = colors.textSecondary)
            }
        }
    }
}
