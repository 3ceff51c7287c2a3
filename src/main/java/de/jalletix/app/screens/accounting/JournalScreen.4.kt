package de.jalletix.app.screens.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Toolbar with the actions applied to the selected journal entries.
@Composable
private fun BulkActionBar(state: JournalUiState, viewModel: JournalViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.accentTint, RdTheme.shapes.control)
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            "${state.selected.size} ${accountingStrings.bulkSelectedSuffix}",
            style = typography.small.copy(color = colors.accentDeep, fontWeight = FontWeight.Medium),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SecondaryButton(
                accountingStrings.bulkMarkReviewed,
                onClick = { viewModel.setReviewedForSelection(true) },
                size = RdButtonSize.Small,
            )
            SecondaryButton(
                accountingStrings.bulkMarkUnreviewed,
                onClick = { viewModel.setReviewedForSelection(false) },
                size = RdButtonSize.Small,
            )
            SecondaryButton(
                accountingStrings.bulkExportCsv,
                icon = "download",
                size = RdButtonSize.Small,
                onClick = {
                    saveFileDialog(accountingStrings.bulkExportCsv, "journal-export.csv")?.let {
                        viewModel.exportSelectedCsv(it)
                    }
                },
            )
            SecondaryButton("×", size = RdButtonSize.Small, onClick = viewModel::clearSelection)
        }
    }
}
