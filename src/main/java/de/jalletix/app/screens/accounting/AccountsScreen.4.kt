/*
 * Renders the create-account modal and the grouped items of the account list. The modal holds no
 * state of its own: every field is read from AccountsUiState, and each edit goes through
 * viewModel.update with a copy of that state. Save and close are handled by the view model. The
 * list helper walks a SortedMap keyed by account class, so groups appear in key order, each as a
 * header item followed by one item per row, and the focused account is the one whose id equals
 * state.focusedAccountId.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import java.util.SortedMap

/**
 * Shows the new-account form. While state.submitting is true, the class dropdown and both buttons
 * are disabled and the save label shows the saving text instead.
 */
@Composable
private fun CreateAccountModal(state: AccountsUiState, viewModel: AccountsViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Modal(onDismiss = viewModel::closeCreateModal, width = 420.dp) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BasicText(
                accountingStrings.newAccount,
                style = typography.heading3.copy(color = colors.text),
            )
            // Every change, here and in the dropdown, clears formError, so an earlier validation
            // message disappears as soon as the user edits any field.
            FormField(accountingStrings.newAccountCode, state.newAccountCode, onValueChange = { viewModel.update { copy(newAccountCode = it, formError = null) } })
            FormField(accountingStrings.newAccountName, state.newAccountName, onValueChange = { viewModel.update { copy(newAccountName = it, formError = null) } })
            val kontenClassLabel = accountingStrings.kontenClassLabel
            // Offers the ten classes 0 through 9. Each option's value is the integer and its label
            // is the class label plus the digit, so value 4 shows as the label followed by " 4".
            DropdownField(
                id = "acctClass",
                label = kontenClassLabel,
                selected = state.newAccountClass,
                items =
                    (0..9).map { c ->
                        de.jalletix.ui.components.SelectOption(
                            c,
                            "$kontenClassLabel $c",
                        )
                    },
                onChange = { viewModel.update { copy(newAccountClass = it, formError = null) } },
                enabled = !state.submitting,
            )
            // The error caption is composed only while formError is non-null, so no space is taken
            // when there is no error.
            state.formError?.let {
                BasicText(
                    it,
                    style = typography.caption.copy(color = colors.destructive),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledTonalButton(
                    enabled = !state.submitting,
                    onClick = viewModel::submitCreate,
                    content = {
                        BasicText(
                            if (state.submitting) commonStrings.saving else commonStrings.save,
                            style = typography.body.copy(color = colors.text),
                        )
                    },
                )
                // Cancel shares the submitting guard with Save and is disabled while a submit is
                // running.
                OutlinedButton(
                    enabled = !state.submitting,
                    onClick = viewModel::closeCreateModal,
                    content = {
                        BasicText(
                            commonStrings.cancel,
                            style = typography.body.copy(color = colors.text),
                        )
                    },
                )
            }
        }
    }
}

// Emits a header item per account class, followed by the rows of that class.
private fun LazyListScope.accountsBodyGroupItems(
    grouped: SortedMap<String, List<AccountBalanceRow>>,
    typography: RdTypography,
    colors: RdColors,
    state: AccountsUiState,
    viewModel: AccountsViewModel,
) {
    // Header keys carry a "class-" prefix, which keeps them apart from row keys, since rows are
    // keyed by account id. Keys in a lazy list must be unique across the whole list, so the same
    // account id in two groups would fail at runtime.
    grouped.forEach { (cls, rowsInCls) ->
        item(key = "class-$cls") {
            BasicText(
                "${accountingStrings.kontenClassLabel} $cls",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = typography.overline.copy(color = colors.muted),
            )
        }
        // Rows are addressed by index into rowsInCls, so the key lambda and the content lambda
        // both read the same list captured for this group.
        items(
            count = rowsInCls.size,
            key = { idx -> rowsInCls[idx].account.id },
        ) { idx ->
            val row = rowsInCls[idx]
            // Only the row whose account id equals focusedAccountId is marked selected. A click
            // passes that id to focusAccount, and the highlight follows the next state update.
            AccountListRow(
                row = row,
                selected = state.focusedAccountId == row.account.id,
                onClick = { viewModel.focusAccount(row.account.id) },
            )
        }
    }
}
