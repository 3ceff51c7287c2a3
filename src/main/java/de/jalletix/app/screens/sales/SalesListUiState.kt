package de.jalletix.app.screens.sales

import de.jalletix.core.money.Money
import de.jalletix.domain.sales.SalesListSummary

/**
 * UI-state for the Verkauf list.
 */
data class SalesListUiState(
    val loading: Boolean = true,
    val rows: List<SalesListRow> = emptyList(),
    val filter: String = SalesStrings.allTab,
    /** null = all years (default). */
    val year: Int? = null,
    /** Years offered as year filter. */
    val years: List<Int> = emptyList(),
    /** Document count per status tab. */
    val tabCounts: List<Pair<String, Int>> = listOf(SalesStrings.allTab to 0),
    /** Total document count. */
    val totalCount: Int = 0,
    /** Sum for the docs in the active tab + year filter. */
    val filteredSum: Money = Money.zero(),
    /** List aggregate — null until the first load. */
    val summary: SalesListSummary? = null,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    /** Active column-header sort (German header label); null = default Datum sort. */
    val sortHeader: String? = null,
    val sortAscending: Boolean = false,
    val error: String? = null,
)
