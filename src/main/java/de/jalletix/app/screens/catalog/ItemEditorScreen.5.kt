package de.jalletix.app.screens.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/** Accounts card content: revenue and cost accounts, the active flag and the notes field. */
@Composable
private fun ColumnScope.accountsCardContent(typography: RdTypography, colors: RdColors, viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    BasicText(text = CatalogStrings.cardAccounts, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(12.dp))
    // The two fixed 220 dp fields plus the 12 dp gap need 452 dp of row width.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        LabeledField(CatalogStrings.fieldRevenueAccount, Modifier.width(220.dp)) { accountRevenueField(viewModel, state) }
        LabeledField(CatalogStrings.fieldCostAccount, Modifier.width(220.dp)) { accountCostField(viewModel, state) }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Reading state.value here makes this content recompose whenever the UI state changes. The
        // toggle goes to the view model instead of being applied locally.
        RdCheckbox(checked = state.value.active, onCheckedChange = { viewModel.activeChanged(it) }, label = CatalogStrings.fieldActive)
        // The visible caption is drawn apart from the checkbox and repeats the string given as its
        // label, so both must change together.
        BasicText(text = CatalogStrings.fieldActive, style = typography.body.copy(color = colors.ink))
    }
    Spacer(Modifier.height(10.dp))
    LabeledField(CatalogStrings.fieldNotes, Modifier.fillMaxWidth()) { notesField(viewModel, state) }
}

/** Overview card content: title and usage count of the item. */
@Composable
private fun ColumnScope.overviewCardContent(typography: RdTypography, colors: RdColors, state: State<ItemEditorUiState>) {
    BasicText(text = CatalogStrings.overviewTitle, style = typography.sectionTitle.copy(color = colors.ink))
    Spacer(Modifier.height(10.dp))
    // The count goes through a string function rather than a fixed text.
    BasicText(text = CatalogStrings.overviewUsageCount(state.value.usageCount), style = typography.small.copy(color = colors.muted))
}
