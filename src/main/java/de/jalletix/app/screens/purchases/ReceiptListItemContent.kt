/*
 * Draws one row of the receipts list. It looks up the row by index, highlights it when the UI
 * state's selected receipt has the same id, and on click hands a SelectReceiptAction built from
 * the view model and row. The row shows a thumbnail, the merchant and details in the middle, and
 * the amount with a status chip on the right.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * Row body for one receipt list item.
 */
internal class ReceiptListItemContent(
    private val items: List<ReceiptListRow>,
    private val colors: RdColors,
    private val viewModel: ReceiptsViewModel,
    private val state: State<ReceiptsUiState>,
    private val typography: RdTypography,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this throws.
        val row = items[index]
        // Reading state.value while composing makes the row recompose when the selection changes.
        // A null selection gives null, which matches no non-null id.
        val selected = state.value.selected?.id == row.id
        val rowBg = if (selected) colors.selectedRow else colors.surface
        val rowMod = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .rdClickable(
                onClick = SelectReceiptAction(viewModel, row),
            )
        Row(
            modifier = rowMod.padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReceiptThumbnail(row.thumbnail, Modifier.size(34.dp, 42.dp))
            // Weight 1f gives this column the width left after the thumbnail and amount column, so
            // long text gets an ellipsis instead of pushing the amount aside.
            Column(Modifier.weight(1f)) {
                BasicText(
                    row.merchant,
                    style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Joins the two values with a middle dot, e.g. "12.03 · scan.pdf".
                BasicText(
                    "${row.date} · ${row.fileName}",
                    style = typography.caption.copy(color = colors.muted),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The amount text has no line limit, so it is never cut off.
            Column(horizontalAlignment = Alignment.End) {
                BasicText(
                    row.amount,
                    style = typography.small.copy(color = colors.ink),
                )
                StatusChip(row.statusLabel, row.statusTone)
            }
        }
    }
}
