package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import de.jalletix.domain.accounting.PartnerType
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the filter card: date, account, tax code, partner, amount, status and unreviewed filters.
@Composable
private fun ColumnScope.filterPanelContent(
    state: JournalUiState,
    viewModel: JournalViewModel,
    typography: RdTypography,
    colors: RdColors,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1 – date range, account, tax code.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Fixed widths make this row 120 + 120 + 220 + 200 = 660 dp plus three 12 dp gaps, 696
            // dp in all.
            LabeledField(
                label = accountingStrings.filterFrom,
                modifier = Modifier.width(120.dp),
            ) { filterFromContent(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterTo,
                modifier = Modifier.width(120.dp),
            ) { filterToContent(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterAccount,
                modifier = Modifier.width(220.dp),
            ) { filterAccountContent(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterTaxCode,
                modifier = Modifier.width(200.dp),
            ) { filterTaxCodeContent(state, viewModel) }
        }

        // Row 2 – partner, amounts, status, review toggle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Bottom alignment lines the checkbox row up with the lower edge of the labelled
            // fields.
            LabeledField(
                label = accountingStrings.filterPartnerType,
                modifier = Modifier.width(160.dp),
            ) { filterPartnerTypeContent(state, viewModel) }
            // The partner picker appears only for CUSTOMER or SUPPLIER, each with its own content;
            // any other partner type adds no field, so the amount fields shift left by 232 dp (220
            // dp width plus one 12 dp gap).
            when (state.filter.partnerType) {
                PartnerType.CUSTOMER ->
                    LabeledField(label = accountingStrings.filterPartner, modifier = Modifier.width(220.dp)) {
                        filterCustomerContent(state, viewModel)
                    }
                PartnerType.SUPPLIER ->
                    LabeledField(label = accountingStrings.filterPartner, modifier = Modifier.width(220.dp)) {
                        filterSupplierContent(state, viewModel)
                    }
                else -> {}
            }
            LabeledField(
                label = accountingStrings.filterAmountMin,
                modifier = Modifier.width(120.dp),
            ) { filterAmountMinContent(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterAmountMax,
                modifier = Modifier.width(120.dp),
            ) { filterAmountMaxContent(state, viewModel) }
            LabeledField(
                label = accountingStrings.filterStatus,
                modifier = Modifier.width(160.dp),
            ) { filterStatusContent(state, viewModel) }
            // Remembered per view model, so recompositions hand pointerInput the same handler
            // instance; with Unit as key the gesture coroutine is started once and not restarted
            // on recomposition.
            val checkboxInteractionHandler = remember(viewModel) { filterPanelPointerHandler(viewModel) }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.pointerInput(Unit, checkboxInteractionHandler),
            ) {
                // The change callback is remembered per view model so the checkbox receives the
                // same lambda instance on every recomposition.
                RdCheckbox(
                    checked = state.filter.onlyUnreviewed,
                    onCheckedChange = remember(viewModel) { { value: Boolean -> filterOnlyUnreviewedChanged(viewModel, value) } },
                    contentDescription = accountingStrings.filterOnlyUnreviewed,
                )
                // The checkbox carries its own content description, so it is announced even though
                // this text is a separate node.
                BasicText(
                    accountingStrings.filterOnlyUnreviewed,
                    style = typography.small.copy(color = colors.text2),
                )
            }
        }
    }
}
