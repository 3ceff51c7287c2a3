package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Content of the create-account dialog: title, number, name and type fields,
// an optional error line and the cancel/save buttons.
@Composable
private fun createAccountModalContent(
    typography: RdTypography,
    colors: RdColors,
    state: AccountsUiState,
    viewModel: AccountsViewModel,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            text = accountingStrings.kontenCreateModalTitle,
            style = typography.sectionTitle.copy(color = colors.ink),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            BasicText(accountingStrings.kontenCreateNumber, style = typography.caption.copy(color = colors.muted))
            // The field shows createForm.number from state, so typed input appears only after the
            // view model writes the change back.
            RdTextField(
                value = state.createForm.number,
                onValueChange = { createAccountModalNumberChanged(viewModel, it) },
                placeholder = "4900",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            BasicText(accountingStrings.kontenCreateName, style = typography.caption.copy(color = colors.muted))
            RdTextField(
                value = state.createForm.name,
                onValueChange = { createAccountModalNameChanged(viewModel, it) },
                placeholder = accountingStrings.kontenCreateName,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            BasicText(accountingStrings.kontenCreateType, style = typography.caption.copy(color = colors.muted))
            // The options are raw type keys; accountTypeLabel only turns them into display text,
            // so the selected key itself is stored in createForm.accountType.
            RdDropdown(
                value = state.createForm.accountType,
                options = listOf("ASSET", "LIABILITY", "EQUITY", "REVENUE", "EXPENSE"),
                onSelect = { createAccountModalTypeChanged(viewModel, it) },
                label = { accountTypeLabel(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error line is composed only when an error is set, so the dialog grows by one line
        // when it appears rather than keeping space for it.
        state.createForm.error?.let {
            BasicText(it, style = typography.small.copy(color = colors.toneRedFg))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons get weight 1f, so each takes half of the row's width whatever the label
            // lengths.
            SecondaryButton(
                accountingStrings.kontenCreateCancel,
                onClick = viewModel::closeCreateModal,
                modifier = Modifier.weight(1f),
            )
            PrimaryButton(
                accountingStrings.kontenCreateSave,
                onClick = viewModel::submitCreateForm,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
