package de.jalletix.app.screens.banking

import kotlinx.coroutines.flow.FlowCollector

/** Lädt die nächste Seite nach, sobald man ans Listenende scrollt (Endlosscroll). */
private class TransactionsLoadMoreCollector(
    private val state: TransactionsUiState,
    private val viewModel: TransactionsViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Pages within 20 rows of the end, e.g. index 80 of 100; null next stops.
        if (state.next != null && value >= state.rows.size - 20) {
            viewModel.loadMore()
        }
    }
}
