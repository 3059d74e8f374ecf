/*
 * Renders one rule row of a lazy list: the index picks the item, its label is looked up, and the
 * remove and edit callbacks are bound to that item.
 */
package llc.itdev.incy.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LazyRuleItemContent(
    private val items: List<String>,
    private val labels: Map<String, String>,
    private val enabled: Boolean,
    private val onRemove: (String) -> Unit,
    private val onChange: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        RulePanel.ruleItem(
            item = item,
            label = labels[item],
            enabled = enabled,
            onRemove = { onRemove(item) },
            onChange = StringPairCallback(onChange, item),
        )
    }
}
