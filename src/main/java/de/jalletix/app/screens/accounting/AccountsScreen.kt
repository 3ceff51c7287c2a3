/*
 * Shows a chart of accounts as a master-detail screen: a searchable list on the left, grouped by
 * the first character of the account number, and the selected account's details and ledger on the
 * right. A modal dialog creates new accounts. Every value drawn comes from one AccountsUiState,
 * read from AccountsViewModel. Every user action calls a viewmodel method instead of changing
 * local state, so the screen only changes when the state flow emits a new value. Whenever the
 * selection or the search text changes, a launched effect scrolls the list so the selected account
 * comes into view.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.padding
import de.jalletix.ui.components.Modal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import de.jalletix.app.screens.ToastNotice
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.DashedButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.theme.RdTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import de.jalletix.core.money.Money
import de.jalletix.domain.accounting.AccountBalanceRow
import de.jalletix.domain.accounting.LedgerRow
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.MasterDetailListItem
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import androidx.compose.foundation.layout.ColumnScope
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.RdToggle
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import androidx.compose.ui.text.font.FontWeight
import de.jalletix.core.format.GermanFormat
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdDropdown

// Composable entry point that collects the accounts state, shows the toast and draws the body.
@Composable
fun AccountsScreen(modifier: Modifier = Modifier) {
    // koinViewModel resolves the viewmodel through Koin, and collectAsState turns its state flow
    // into Compose state, so each new emission recomposes everything below.
    val viewModel: AccountsViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()

    // dismissToast is passed as the callback, so the viewmodel can clear the toast message once
    // ToastNotice reports it as shown.
    ToastNotice(message = state.toast, onShown = viewModel::dismissToast)

    AccountsBody(state = state, viewModel = viewModel, modifier = modifier)
}

// ── Konten ────────────────────────────────────────────────────────────────────

@Composable
fun AccountsBody(
    state: AccountsUiState,
    viewModel: AccountsViewModel,
    modifier: Modifier = Modifier,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The FocusRequester is remembered so the same instance survives recomposition; the filter
    // shortcut and the search field must share it for requestFocus to reach the field.
    val searchFocus = remember { FocusRequester() }
    // The new-account shortcut calls the same openCreateModal as the dashed button below the list,
    // so both open the identical dialog.
    RegisterShortcuts(
        onNew = viewModel::openCreateModal,
        onFilter = { searchFocus.requestFocus() },
    )
    // The whole screen has a fixed height of 640dp; the account list scrolls inside that height
    // instead of growing the page.
    Row(
        modifier = modifier.height(640.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier.width(300.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Arguments are passed by position, so their order must match the parameter order
                // of RdSearchField; each keystroke goes to setSearch, which changes
                // state.visibleAccounts.
                RdSearchField(
                    state.search,
                    viewModel::setSearch,
                    Modifier.weight(1f),
                    accountingStrings.kontenSearchPlaceholder,
                    RdTheme.platform.shortcuts.filter,
                    searchFocus,
                )
            }
            // weight(1f) gives the list box all height left between the search row and the create
            // button.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(colors.surface, RdTheme.shapes.card)
                    .fillMaxWidth(),
            ) {
                // Accounts grouped by the first digit of their number (account class).
                val grouped = state.visibleAccounts
                    .groupBy { it.account.number.take(1) }
                    .toSortedMap()
                // The list state is remembered so the scroll position survives recomposition and
                // the effect below can animate it.
                val listState = rememberLazyListState()
                // Keyed on both the selected id and the search text, so the scroll reruns when
                // either changes. A new run cancels the previous animation.
                LaunchedEffect(state.selectedAccountId, state.search) {
                    // Without a selection nothing is scrolled.
                    val selected = state.selectedAccountId ?: return@LaunchedEffect
                    var index = 0
                    // The flat index must match the LazyColumn order below: one header item, then
                    // the group's rows. Example: groups "1" with 3 rows and "4" with 5 rows,
                    // selecting the second row of "4": group "1" gives index 1, not found, then 4;
                    // group "4" gives index 5, within 1, target 5+1-2 = 4, which is that group's
                    // header.
                    for ((_, rows) in grouped) {
                        // Each group starts with one header item.
                        index++
                        val within = rows.indexOfFirst { it.account.id == selected }
                        // If the selected account is filtered out of visibleAccounts, no group
                        // matches and the loop ends without scrolling.
                        if (within >= 0) {
                            // Leave two rows of context above the selected account.
                            listState.animateScrollToItem((index + within - 2).coerceAtLeast(0))
                            return@LaunchedEffect
                        }
                        index += rows.size
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                ) {
                    // toSortedMap orders the groups by their key string, so headers appear in
                    // ascending key order.
                    grouped.forEach { (klasse, rows) ->
                        item(key = "header-$klasse") {
                            BasicText(
                                text = klasse,
                                style = typography.caption.copy(color = colors.muted),
                            )
                        }
                        // Item keys must be unique across the whole LazyColumn; rows use the
                        // account id, while headers use the "header-" prefix plus the group key.
                        items(rows, key = { it.account.id }) { row ->
                            AccountListRow(
                                row = row,
                                selected = row.account.id == state.selectedAccountId,
                                onClick = { viewModel.selectAccount(row.account.id) },
                            )
                        }
                    }
                }
            }
            DashedButton(accountingStrings.kontenCreateButton, viewModel::openCreateModal)
        }
        // The detail column takes all width left after the fixed 300dp list column.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
            // With no selected account, a placeholder card is shown instead of the detail view.
            val selected = state.selectedAccount
            if (selected == null) {
                Card(Modifier.fillMaxWidth()) {
                    BasicText(accountingStrings.kontenNoSelection)
                }
            } else {
                AccountDetail(selected, state, viewModel)
            }
        }
    }
    // The dialog is composed only while createModalOpen is true; closing it goes through
    // closeCreateModal, which changes that flag in the viewmodel.
    if (state.createModalOpen) {
        CreateAccountModal(state, viewModel)
    }
}

/**
 * Maps the five type codes to German labels. Any other string is returned unchanged, so an unknown
 * code such as "OTHER" is shown as-is. Used for the detail chip and the create dropdown.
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
    // Inactive accounts are drawn at half opacity but stay clickable; the secondary line shows the
    // account number and the trailing slot shows the balance.
    MasterDetailListItem(
        primary = row.displayName,
        secondary = row.account.number,
        selected = selected,
        onClick = onClick,
        modifier = Modifier.alpha(if (row.account.active) 1f else 0.5f),
        trailing = {
            AccountBalanceCell(row, colors)
        }
    )
}

/**
 * Draws the account card, then the ledger table with its footer, then an extra empty-state card
 * when no ledger rows are loaded.
 */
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
            accountDetail(row, typography, colors, state, viewModel)
        }

        val totalDebit = state.ledgerRows.fold(Money.zero()) { acc, r -> acc + r.debit }
        val totalCredit = state.ledgerRows.fold(Money.zero()) { acc, r -> acc + r.credit }

        // There are seven columns. Date, document and the three amount columns have fixed widths.
        // Text and counterpart are weighted and share the remaining width, but never go below
        // their minWidth.
        val ledgerColumns = listOf<RdColumn<LedgerRow>>(
            RdColumn(
                header = accountingStrings.ledgerColDate,
                width = RdColumnWidth.Fixed(88.dp)
            ) { r ->
                bookingDateCell(colors, r)
            },
            RdColumn(
                header = accountingStrings.ledgerColDocument,
                width = RdColumnWidth.Fixed(104.dp)
            ) { ledgerDocumentCell(colors, it) },
            RdColumn(
                header = accountingStrings.ledgerColText,
                width = RdColumnWidth.Weighted(),
                minWidth = 100.dp
            ) { ledgerTextCell(it) },
            RdColumn(
                header = accountingStrings.ledgerColCounter,
                width = RdColumnWidth.Weighted(),
                minWidth = 120.dp
            ) { r ->
                counterpartsCell(colors, r)
            },
            RdColumn(
                header = accountingStrings.ledgerColDebit,
                width = RdColumnWidth.Fixed(88.dp),
                align = TextAlign.End
            ) { ledgerDebitCell(it) },
            RdColumn(
                header = accountingStrings.ledgerColCredit,
                width = RdColumnWidth.Fixed(88.dp),
                align = TextAlign.End
            ) { ledgerCreditCell(it) },
            RdColumn(
                header = accountingStrings.ledgerColBalance,
                width = RdColumnWidth.Fixed(96.dp),
                align = TextAlign.End
            ) { ledgerBalanceCell(it) }
        )

        // rowKey is remembered so the same lambda instance is passed on every recomposition; keys
        // come from ledgerRowKey. The footer holds the row count, the load-more link and the
        // account balance.
        DataTable(
            columns = ledgerColumns,
            rows = state.ledgerRows,
            modifier = Modifier.fillMaxWidth(),
            rowKey = remember { { r: LedgerRow -> ledgerRowKey(r) } },
            footer = {
                AccountDetailContent(row, typography, colors, state, viewModel)
            },
        )

        // The empty card is drawn below the table, in addition to the table with its footer, not
        // in place of it.
        if (state.ledgerRows.isEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                emptyLedgerCard(typography, colors)
            }
        }
    }
}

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
            // The type code is shown through accountTypeLabel, so unknown codes appear raw.
            StatusChip(accountTypeLabel(row.account.account_type), RdTone.Blue)
            if (!row.account.active) StatusChip(accountingStrings.kontenInactiveTag, RdTone.Gray)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(accountingStrings.kontenLabelFieldLabel, style = typography.caption.copy(color = colors.muted))
                // The field edits state.labelDraft, not the account itself; the label only changes
                // when Speichern calls commitLabel.
                RdTextField(
                    value = state.labelDraft,
                    onValueChange = viewModel::setLabelDraft,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = accountingStrings.kontenLabelPlaceholder,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                BasicText(accountingStrings.kontenActiveLabel, style = typography.caption.copy(color = colors.muted))
                // Unlike the label, the active flag is sent to setActive at once. The enabled rule
                // disables only the case of used and active; an inactive used account can still be
                // switched back on.
                RdToggle(
                    checked = row.account.active,
                    onCheckedChange = { viewModel.setActive(row.account.id, it) },
                    label = accountingStrings.kontenActiveLabel,
                    // A used account that is active cannot be switched off
                    enabled = !row.isUsed || !row.account.active,
                )
                // This hint appears in exactly the case where the toggle above is disabled.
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
            // Commits only the label draft, for this row's account id; the active flag is not part
            // of this save.
            SecondaryButton("Speichern", onClick = { viewModel.commitLabel(row.account.id) })
        }
    }
}

@Composable
private fun bookingDateCell(colors: RdColors, l: LedgerRow) { RdCellText(GermanFormat.date(l.bookingDate), color = colors.muted) }

@Composable
private fun counterpartsCell(colors: RdColors, l: LedgerRow) { RdCellText(l.counterparts, color = colors.muted) }

/**
 * Each ledger row's key is built from its entry id and booking date.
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
            // The load-more link appears only while ledgerHasMore is true; loadMoreLedger is
            // expected to append rows and update the counts.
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
 * Each field helper passes updateCreateForm a copy of the form with one field replaced, so every
 * keystroke goes through the viewmodel.
 */
private fun updateNameField(viewModel: AccountsViewModel, v: String) = viewModel.updateCreateForm { it.copy(name = v) }

private fun updateTypeField(viewModel: AccountsViewModel, v: String) = viewModel.updateCreateForm { it.copy(accountType = v) }

private fun typeLabelOf(type: String) = accountTypeLabel(type)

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
            // The placeholder only shows an example account number; the value itself is
            // state.createForm.number.
            RdTextField(
                value = state.createForm.number,
                onValueChange = { updateNumberField(viewModel, it) },
                placeholder = "4900",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            BasicText(accountingStrings.kontenCreateName, style = typography.caption.copy(color = colors.muted))
            RdTextField(
                value = state.createForm.name,
                onValueChange = { updateNameField(viewModel, it) },
                placeholder = accountingStrings.kontenCreateName,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            BasicText(accountingStrings.kontenCreateType, style = typography.caption.copy(color = colors.muted))
            // The options are the same five codes that accountTypeLabel translates; the dropdown
            // stores the code and only displays the label.
            RdDropdown(
                selected = state.createForm.accountType,
                options = listOf("ASSET", "LIABILITY", "EQUITY", "REVENUE", "EXPENSE"),
                onSelect = { updateTypeField(viewModel, it) },
                label = { accountTypeLabel(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error line is shown only while createForm.error is non-null.
        state.createForm.error?.let {
            BasicText(it, style = typography.small.copy(color = colors.toneRedFg))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel calls the same closeCreateModal as dismissing the modal, so both close the
            // dialog the same way.
            SecondaryButton(
                accountingStrings.kontenCreateCancel,
                onClick = viewModel::closeCreateModal,
                modifier = Modifier.weight(1f),
            )
            // Saving is left wholly to submitCreateAccount, which may set createForm.error instead
            // of closing.
            PrimaryButton(
                accountingStrings.kontenCreateSave,
                onClick = viewModel::submitCreateAccount,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Right-aligned balance cell shown in an account list row.
@Composable
private fun AccountBalanceCell(row: AccountBalanceRow, colors: RdColors) {
    // The balance is formatted with GermanFormat.money and right-aligned so the amounts line up in
    // the list.
    RdCellText(
        GermanFormat.money(row.balance),
        align = TextAlign.End,
        color = colors.text2,
    )
}

@Composable
private fun CreateAccountModal(state: AccountsUiState, viewModel: AccountsViewModel) {
    // Dismissing the modal, for example from outside the dialog, calls closeCreateModal, the same
    // as the cancel button.
    Modal(onDismiss = viewModel::closeCreateModal, width = 420.dp) {
        createAccountModalContent(RdTheme.typography, RdTheme.colors, state, viewModel)
    }
}

@Composable
private fun ledgerDocumentCell(colors: RdColors, l: LedgerRow) { RdCellText(l.reference ?: "—", mono = true, color = colors.muted) }

@Composable
private fun ledgerTextCell(l: LedgerRow) { RdCellText(l.description) }

@Composable
private fun ledgerDebitCell(l: LedgerRow) { RdCellText(if (l.debit.isZero) "" else GermanFormat.money(l.debit), align = TextAlign.End) }

@Composable
private fun ledgerCreditCell(l: LedgerRow) { RdCellText(if (l.credit.isZero) "" else GermanFormat.money(l.credit), align = TextAlign.End) }

@Composable
private fun ledgerBalanceCell(l: LedgerRow) { RdCellText(GermanFormat.money(l.runningBalance), align = TextAlign.End, weight = FontWeight.SemiBold) }

@Composable
private fun emptyLedgerCard(typography: RdTypography, colors: RdColors) {
    BasicText(accountingStrings.ledgerEmpty, style = typography.body.copy(color = colors.muted), modifier = Modifier.padding(16.dp))
}
