/*
 * Renders one row of a pick list of sales documents: a checkbox, a title line and a detail line,
 * with picks written into a shared list of selected item ids. Row looks up the item by index and
 * works out whether it is checked and whether it may be picked. The row click and the checkbox
 * both go through the same pick handler. In multi mode, once a customer is locked, rows for other
 * customers are shown greyed out and cannot be picked.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.jalletix.domain.sales.SalesListItem
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * selected is a SnapshotStateList of item ids, so adding or removing an id makes rows that read it
 * recompose.
 */
private class SalesPickItemContent(
    private val items: List<SalesListItem>,
    private val selected: SnapshotStateList<String>,
    private val multi: Boolean,
    private val lockedCustomer: String?,
    private val colors: RdColors,
    private val typography: RdTypography,
    private val action: SalesPickAction,
) {
    @Composable
    fun LazyItemScope.Row(index: Int) {
        val item = items[index]
        val checked = selected.contains(item.id)
        // An item can be picked in single mode, in multi mode with no locked customer, or when its
        // customer matches. For example, with multi on and lockedCustomer "A", items for "B" or
        // with no customer are disabled.
        val canSelect = !multi || lockedCustomer == null || item.customerName == lockedCustomer
        // Multi-select toggles this entry; single-select replaces the whole selection.
        val onPicked: () -> Unit = remember(multi, checked, selected, item) {
            {
                // The lambda is remembered with checked as a key, so each toggle sees the current
                // state and never adds an id that is already present.
                if (multi) {
                    if (checked) selected.remove(item.id) else selected.add(item.id)
                } else {
                    // Clearing first leaves exactly one id selected after a single-mode pick.
                    selected.clear()
                    selected.add(item.id)
                }
            }
        }
        val isEnabled = canSelect
        // The new checkbox value is ignored, so ticking the checkbox does the same toggle as
        // clicking the row.
        val onChecked: (Boolean) -> Unit = remember(onPicked) { { _ -> onPicked() } }
        // An item without a number is labelled "Entwurf".
        val name = item.number ?: "Entwurf"
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (isEnabled) Modifier.rdClickable(onClick = onPicked) else Modifier)
                .background(if (checked) colors.selectedRow else Color.Transparent, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RdCheckbox(
                checked = checked,
                onCheckedChange = onChecked,
                enabled = isEnabled,
                label = name,
            )
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                BasicText(
                    "$name · ${item.customerName ?: "—"}",
                    style = typography.small.copy(color = if (isEnabled) colors.ink else colors.textFaint),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For DeliveryNotesToInvoice the row shows the positions value, or nothing if it
                // is null. Every other action shows the money-formatted grand total.
                val posInfo = if (action == SalesPickAction.DeliveryNotesToInvoice) {
                    item.positions?.let { " · $it" } ?: ""
                } else {
                    " · ${money(item.grandTotal)}"
                }
                BasicText(
                    "${date(item.issueDate)}$posInfo",
                    style = typography.caption.copy(color = colors.muted),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
