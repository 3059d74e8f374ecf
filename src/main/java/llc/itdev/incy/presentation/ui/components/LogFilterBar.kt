package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.app.model.LocalStrings
import llc.itdev.incy.theme.LocalColors
import llc.itdev.incy.util.LogCategory

/** Search field and category chips above the log list, with the count of shown entries. */
@Composable
fun LogFilterBar(
    query: String,
    onQueryChange: (String) -> Unit,
    category: LogCategory,
    onCategoryChange: (LogCategory) -> Unit,
    shown: Int,
    total: Int,
) {
    val colors = LocalColors.current
    val strings = LocalStrings.current
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(strings.searchHint(), color = colors.textSecondary) },
            leadingIcon = LogFilterBarSingletons.searchIconLambda,
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // Clearing sends "" through onQueryChange, which also removes this icon,
                    // because trailingIcon is null for an empty query.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(Icons.Default.Close, contentDescription = strings.clearSearch(), modifier = Modifier.size(18.dp))
                    }
                }
            } else null,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chips follow the enum's declaration order. The when has no else branch, so a new
            // LogCategory will not compile until it gets a label here.
            LogCategory.entries.forEach { entry ->
                val label = when (entry) {
                    LogCategory.ALL -> strings.allFilter()
                    LogCategory.CORE -> strings.coreGroup()
                    LogCategory.NETWORK -> strings.networkGroup()
                }
                FilterChip(
                    selected = entry == category,
                    onClick = { onCategoryChange(entry) },
                    label = { Text(label, fontSize = 12.sp) },
                )
            }
            // The weighted spacer pushes the shown/total count to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text("$shown / $total", color = colors.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** Draws a thin scrollbar thumb at the right edge of a lazy list. */
fun Modifier.verticalScrollbar(state: LazyListState, color: Color = Color.Gray.copy(alpha = 0.5f)): Modifier =
    drawWithContent {
        // Content is drawn first, so the thumb is painted over the list items.
        drawContent()
        val info = state.layoutInfo
        val total = info.totalItemsCount
        val visible = info.visibleItemsInfo.size
        // No thumb is drawn when the list is empty or every item fits on screen.
        if (total == 0 || visible >= total) return@drawWithContent
        // The thumb's share of the height matches the share of visible items, with a 16 px
        // minimum; 600 px tall with 10 of 100 items visible gives 60 px.
        val thumbHeight = (size.height * visible / total).coerceAtLeast(16f)
        // The thumb top moves over the free track as the first visible index goes from 0 to total
        // - visible; with 600 px, a 60 px thumb and index 45 of 90, top is 270 px.
        val top = (size.height - thumbHeight) * state.firstVisibleItemIndex / (total - visible).coerceAtLeast(1)
        // The clamp keeps the 4 dp wide thumb inside the bounds at the right edge.
        drawRect(color, topLeft = Offset(size.width - 4.dp.toPx(), top.coerceIn(0f, size.height - thumbHeight)), size = Size(4.dp.toPx(), thumbHeight))
    }
