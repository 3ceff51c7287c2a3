package de.jalletix.app.screens.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField

@Composable
private fun RevenueAccountField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val revenueAccountId = uiStateOf(state).revenueAccountId
    val accounts = uiStateOf(state).accounts
    val selectedId = revenueAccountId
    // Null when no account is set or the stored id is not in the list, so the dropdown then shows
    // the empty entry.
    val selected = accounts.firstOrNull { it.id == selectedId }
    // The leading null entry lets the user clear the account.
    RdDropdown(
        selected,
        listOf<AccountOption?>(null) + accounts,
        { setRevenueAccount(viewModel, it) },
        { revenueAccountLabel(it) },
    )
}

/**
 * Choosing the empty entry stores a null id, which clears the cost account.
 */
private fun setCostAccount(viewModel: ItemEditorViewModel, it: AccountOption?) { viewModel.setCostAccountId(it?.id) }

/**
 * Shows number then name, e.g. number 4400 and name "Sales" give "4400 Sales"; the empty entry
 * shows "—".
 */
private fun costAccountLabel(it: AccountOption?) = it?.let { a -> "${a.number} ${a.name}" } ?: "—"

@Composable
private fun CostAccountField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val costAccountId = uiStateOf(state).costAccountId
    val accounts = uiStateOf(state).accounts
    val selectedId = costAccountId
    // Null when the id is unset or unknown.
    val selected = accounts.firstOrNull { it.id == selectedId }
    // The leading null entry lets the user clear the account.
    RdDropdown(
        selected,
        listOf<AccountOption?>(null) + accounts,
        { setCostAccount(viewModel, it) },
        { costAccountLabel(it) },
    )
}

private fun setActive(viewModel: ItemEditorViewModel, it: Boolean) { viewModel.setActive(it) }

private fun setNotes(viewModel: ItemEditorViewModel, it: String) { viewModel.setNotes(it) }

@Composable
private fun NotesField(viewModel: ItemEditorViewModel, state: State<ItemEditorUiState>) {
    val notes = uiStateOf(state).notes
    RdTextField(
        notes,
        { setNotes(viewModel, it) },
    )
}
