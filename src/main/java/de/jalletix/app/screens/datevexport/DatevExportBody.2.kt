package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.theme.RdTheme

// Lays out the period, account, consultant, client, option and summary fields with their action buttons.
@Composable
private fun DatevForm(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both fields take weight 1f, so each row splits its width evenly.
            PeriodField(state, viewModel, Modifier.weight(1f))
            ReadOnlyField(
                datevStrings.chartLabel,
                state.chartOfAccounts.let {
                    // Adds the "SKR" prefix only when it is missing, so "03" shows as "SKR03" and
                    // "SKR04" stays unchanged.
                    if (it.startsWith("SKR")) it else "SKR$it"
                },
                mono = false,
                Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // ifBlank also catches whitespace-only numbers, so an unset consultant or client
            // number shows a dash instead of an empty box.
            ReadOnlyField(
                datevStrings.consultantLabel,
                state.consultantNumber.ifBlank { "–" },
                mono = true,
                Modifier.weight(1f),
            )
            ReadOnlyField(
                datevStrings.clientLabel,
                state.clientNumber.ifBlank { "–" },
                mono = true,
                Modifier.weight(1f),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            OptionRow(
                datevStrings.optMasterData,
                state.options.masterData,
                viewModel::setMasterData,
            )
            OptionRow(
                datevStrings.optDocumentLinks,
                state.options.documentLinks,
                viewModel::setDocumentLinks,
            )
            OptionRow(
                datevStrings.optDocumentFiles,
                state.options.documentFiles,
                viewModel::setDocumentFiles,
            )
        }
        if (state.missingAdviserData) {
            Banner(
                datevStrings.missingDataText,
                variant = RdBannerVariant.Warning,
                title = datevStrings.missingDataTitle,
            )
        }
        // The error's "what" becomes the banner title, and "why" and "action" are joined with one
        // space as the body. No banner is shown when error is null.
        state.error?.let { error ->
            Banner("${error.why} ${error.action}", variant = RdBannerVariant.Error, title = error.what)
        }
        SummaryBox(state, viewModel, onOpenEntry)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(datevStrings.cancel, onDismiss)
            // Export is only clickable while state.canExport is true. The form does not re-check
            // adviser data or options here.
            PrimaryButton(
                datevStrings.create,
                onClick = { viewModel.export() },
                icon = "folder_zip",
                enabled = state.canExport,
            )
        }
    }
}
