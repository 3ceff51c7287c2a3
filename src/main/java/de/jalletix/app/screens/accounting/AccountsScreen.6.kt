package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.domain.accounting.LedgerRow
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable
private fun bookingDateCell(colors: RdColors, l: LedgerRow) { RdCellText(GermanFormat.date(l.bookingDate), color = colors.muted) }

@Composable
private fun counterpartsCell(colors: RdColors, l: LedgerRow) { RdCellText(l.counterparts, color = colors.muted) }

/**
 * Combining entry id and booking date gives distinct keys when the same entry id appears on
 * different dates.
 */
private fun ledgerRowKey(it: LedgerRow) = it.entryId + it.bookingDate

@Composable
private fun AccountDetailContent(row: AccountBalanceRow, typography: RdTypography, colors: RdColors, state: AccountsUiState, viewModel: AccountsViewModel) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Left: ledger count + load-more.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BasicText(
                text = "${state.ledgerRows.size} / ${state.ledgerTotalCount} ${accountingStrings.postingsCountSuffix}",
                style = typography.small.copy(color = colors.muted),
            )
            // The load-more link disappears once the view model reports no further ledger rows.
            if (state.ledgerHasMore) {
                BasicText(
                    text = accountingStrings.loadMore,
                    modifier = Modifier.rdClickable(remember(viewModel) { { viewModel.loadMoreLedger() } }),
                    style = typography.small.copy(color = colors.accentText, fontWeight = FontWeight.Medium),
                )
            }
        }
        // Right: footer balance.
        BasicText(
            text = "${accountingStrings.ledgerFooterBalance}: ${GermanFormat.money(row.balance)}",
            style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
        )
    }
}

// ── Create-account modal ─────────────────────────────────────────────────────

private fun updateNumberField(viewModel: AccountsViewModel, v: String) = viewModel.updateCreateForm { it.copy(number = v) }

/**
 * Each updater copies the form and replaces one field, leaving the other fields unchanged.
 */
private fun updateNameField(viewModel: AccountsViewModel, v: String) = viewModel.updateCreateForm { it.copy(name = v) }

private fun updateTypeField(viewModel: AccountsViewModel, v: String) = viewModel.updateCreateForm { it.copy(type = v) }

private fun typeLabelOf(type: String) = accountTypeLabel(type)
