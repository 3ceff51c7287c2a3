package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Card content for one account row: the account number and name, the label field,
// the active toggle and the save button.
@Composable
private fun ColumnScope.accountDetail(
    row: AccountBalanceRow,
    typography: RdTypography,
    colors: RdColors,
    state: AccountsUiState,
    viewModel: AccountsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(row.account.number, style = typography.mono.copy(color = colors.muted))
            BasicText(row.displayName, style = typography.editorTitle.copy(color = colors.ink))
            StatusChip(accountTypeLabel(row.account.account_type), RdTone.Blue)
            if (!row.account.active) StatusChip(accountingStrings.kontenInactiveTag, RdTone.Gray)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The weight lets the label field take the width left after the toggle column.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(accountingStrings.kontenLabelFieldLabel, style = typography.caption.copy(color = colors.muted))
                // The field edits state.labelDraft, which lives on the screen state rather than on
                // this row. Typing only changes the draft.
                RdTextField(
                    value = state.labelDraft,
                    onValueChange = viewModel::setLabelDraft,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = accountingStrings.kontenLabelPlaceholder,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                BasicText(accountingStrings.kontenActiveLabel, style = typography.caption.copy(color = colors.muted))
                // The toggle shows the stored flag, not a draft, and each flip calls setActive for
                // this account at once. A used account that is inactive stays enabled, so it can
                // still be switched back on.
                RdToggle(
                    checked = row.account.active,
                    onCheckedChange = { viewModel.setActive(row.account.id, it) },
                    label = accountingStrings.kontenActiveLabel,
                    // A used account that is active cannot be switched off
                    enabled = !row.isUsed || !row.account.active,
                )
                // This condition is the negation of the toggle's enabled flag, so the hint appears
                // exactly when the toggle is locked. Change both together.
                if (row.isUsed && row.account.active) {
                    BasicText(
                        accountingStrings.kontenActiveTooltipUsed,
                        style = typography.caption.copy(color = colors.textFaint),
                        modifier = Modifier.width(160.dp),
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The label is persisted only here, via commitLabel with this row's id. The active
            // flag needs no save.
            SecondaryButton("Speichern", onClick = { viewModel.commitLabel(row.account.id) })
        }
    }
}
