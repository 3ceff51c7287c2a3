package de.jalletix.app.screens.banking

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val state: ReconciliationUiState,
    private val viewModel: ReconciliationViewModel,
) : FlowCollector<Int> {
    /**
     * Rows load once the last visible index is within 8 of the end. With 50 rows, index 42
     * qualifies; with fewer than 8 rows, every index does.
     */
    override suspend fun emit(value: Int) {
        // Fetch the next page once the last visible row is within 8 rows of the end.
        if (state.next != null && value >= state.rows.size - 8) viewModel.loadMore()
    }
}
