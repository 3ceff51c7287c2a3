package de.jalletix.app.screens.accounting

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
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.DashedButton
import de.jalletix.ui.components.RdSearchField
import de.jalletix.ui.theme.RdTheme

// ── Konten ────────────────────────────────────────────────────────────────────

@Composable
fun AccountsBody(
    state: AccountsUiState,
    viewModel: AccountsViewModel,
    modifier: Modifier = Modifier,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val searchFocus = remember { FocusRequester() }
    RegisterShortcuts(
        onNew = viewModel::openCreateModal,
        onSearch = { searchFocus.requestFocus() },
    )
    Row(
        modifier = modifier.height(640.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier.width(300.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RdSearchField(
                    state.search,
                    viewModel::setSearch,
                    Modifier.weight(1f),
                    accountingStrings.kontenSearchPlaceholder,
                    RdTheme.platform.shortcuts.filter,
                    searchFocus,
                )
            }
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
                val listState = rememberLazyListState()
                // Re-runs only when the selection or the search text changes, so the list scrolls
                // to the selected account again after a new search regroups it.
                LaunchedEffect(state.selectedAccountId, state.search) {
                    val selected = state.selectedAccountId ?: return@LaunchedEffect
                    // This count must follow the same order as the LazyColumn below: for each
                    // account class in sorted order, one header item, then its rows. For example,
                    // with class "1" holding 3 rows and class "2" holding 4, the second row of
                    // class "2" sits at index 1 + 3 + 1 + 1 = 6.
                    var index = 0
                    for ((_, rows) in grouped) {
                        // Each group starts with one header item.
                        index++
                        val within = rows.indexOfFirst { it.account.id == selected }
                        if (within >= 0) {
                            // Leave two rows of context above the selected account.
                            listState.animateScrollToItem((index + within - 2).coerceAtLeast(0))
                            return@LaunchedEffect
                        }
                        // Skip the whole class when the selection is not in it, so the next header
                        // is counted at the right place.
                        index += rows.size
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                ) {
                    grouped.forEach { (klasse, rows) ->
                        item(key = "header-$klasse") {
                            BasicText(
                                text = klasse,
                                style = typography.caption.copy(color = colors.textMuted),
                            )
                        }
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
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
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
    if (state.createModalOpen) {
        CreateAccountModal(state, viewModel)
    }
}
