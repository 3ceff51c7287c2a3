package de.jalletix.app.screens.accounting

import de.jalletix.data.Account
import de.jalletix.data.Customer
import de.jalletix.data.Supplier
import de.jalletix.data.Tax_code

/** Immutable screen state. */
data class JournalUiState(
    val loading: Boolean = true,
    val rows: List<JournalRow> = emptyList(),
    val totalCount: Long = 0,
    val hasMore: Boolean = false,
    val footerText: String = "",
    val filterPanelOpen: Boolean = false,
    val filter: JournalFilterUiState = JournalFilterUiState(),
    val searchText: String = "",
    val accounts: List<Account> = emptyList(),
    val taxCodes: List<Tax_code> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val suppliers: List<Supplier> = emptyList(),
    val selected: Set<String> = emptySet(),
    val toast: String? = null,
    val sortHeader: String? = null,
    val sortAscending: Boolean = false,
)
