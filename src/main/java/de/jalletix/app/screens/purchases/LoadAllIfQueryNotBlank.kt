package de.jalletix.app.screens.purchases

import androidx.compose.runtime.MutableState

// Reloads the full expense list whenever the search query is not blank.
internal suspend fun loadAllIfQueryNotBlank(
    viewModel: ExpensesViewModel,
    queryDelegate: MutableState<String>,
) {
    // A whitespace-only query counts as blank and skips the reload.
    if (queryDelegate.value.isBlank()) return
    viewModel.loadAll()
}
