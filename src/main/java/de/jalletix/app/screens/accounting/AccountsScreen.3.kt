package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.core.money.Money
import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.domain.accounting.LedgerRow
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.MasterDetailListItem
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.theme.RdTheme

/**
 * Unknown type codes fall through unchanged, so a new account type shows its raw code instead of
 * failing.
 */
fun accountTypeLabel(type: String): String = when (type) {
    "ASSET" -> "Aktiva"
    "LIABILITY" -> "Passiva"
    "EQUITY" -> "Eigenkapital"
    "REVENUE" -> "Erlöse"
    "EXPENSE" -> "Aufwand"
    else -> type
}

@Composable
internal fun AccountListRow(
    row: AccountBalanceRow,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = RdTheme.colors
    // Inactive accounts are drawn at half opacity but keep their click handler, so they can still
    // be selected.
    MasterDetailListItem(
        title = row.displayName,
        subtitle = row.account.number,
        selected = selected,
        onClick = onClick,
        modifier = Modifier.alpha(if (row.account.active) 1f else 0.5f),
        kpi = {
            accountListRowContent(row, colors)
        }
    )
}

@Composable
private fun AccountDetail(
    row: AccountBalanceRow,
    state: AccountsUiState,
    viewModel: AccountsViewModel
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            accountDetailCard(row, typography, colors, state, viewModel)
        }

        val totalDebit = state.ledgerRows.fold(Money.zero()) { acc, r -> acc + r.debit }
        val totalCredit = state.ledgerRows.fold(Money.zero()) { acc, r -> acc + r.credit }

        // The fixed columns take 88+104+88+88+96 = 464dp. The two weighted columns split the rest
        // but keep at least 100dp and 120dp, so the table needs 684dp before they shrink to their
        // minimums.
        val ledgerColumns = listOf(
            RdColumn(
                title = accountingStrings.ledgerColDate,
                width = RdColumnWidth.Fixed(88.dp)
            ) { r ->
                accountDetailCell3(colors, r)
            },
            RdColumn(
                title = accountingStrings.ledgerColDocument,
                width = RdColumnWidth.Fixed(104.dp),
                maxLines = 3
            ) { ledgerDocumentCell() },
            RdColumn(
                title = accountingStrings.ledgerColText,
                width = RdColumnWidth.Weighted(),
                minWidth = 100.dp
            ) { ledgerTextCell() },
            RdColumn(
                title = accountingStrings.ledgerColCounter,
                width = RdColumnWidth.Weighted(),
                maxLines = 2,
                minWidth = 120.dp
            ) { r ->
                accountDetailCell4(colors, r)
            },
            RdColumn(
                title = accountingStrings.ledgerColDebit,
                width = RdColumnWidth.Fixed(88.dp),
                align = TextAlign.End
            ) { ledgerDebitCell() },
            RdColumn(
                title = accountingStrings.ledgerColCredit,
                width = RdColumnWidth.Fixed(88.dp),
                align = TextAlign.End
            ) { ledgerCreditCell() },
            RdColumn(
                title = accountingStrings.ledgerColBalance,
                width = RdColumnWidth.Fixed(96.dp),
                align = TextAlign.End
            ) { ledgerBalanceCell() }
        )

        DataTable(
            columns = ledgerColumns,
            rows = state.ledgerRows,
            modifier = Modifier.fillMaxWidth(),
            rowKey = remember { { r: LedgerRow -> accountDetailKey(r) } },
            footer = {
                accountDetailTable(row, typography, colors, state, viewModel)
            },
            testTag = "ledger"
        )

        // The table with its header and footer is still drawn when there are no rows. This card is
        // added below it rather than replacing it.
        if (state.ledgerRows.isEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                emptyLedgerCard()
            }
        }
    }
}
