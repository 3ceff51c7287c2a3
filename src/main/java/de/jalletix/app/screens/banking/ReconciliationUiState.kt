/*
 * Immutable snapshot of the reconciliation screen. It holds the loaded worklist page with its
 * paging cursor, and the selected transaction with its suggestions, allocations and remaining
 * amount. It also holds the dialog, search, busy and feedback fields.
 */
package de.jalletix.app.screens.banking

import de.jalletix.core.error.AppError
import de.jalletix.core.money.Money
import de.jalletix.data.Bank_transaction
import de.jalletix.domain.banking.AllocationView
import de.jalletix.domain.banking.MatchCandidate
import de.jalletix.domain.banking.Suggestion
import de.jalletix.domain.banking.TransactionCursor

data class ReconciliationUiState(
    val loading: Boolean = true,
    val rows: List<Bank_transaction> = emptyList(),
    val next: TransactionCursor? = null,
    val selectedId: String? = null,
    val selected: Bank_transaction? = null,
    val suggestions: List<Suggestion> = emptyList(),
    val allocations: List<AllocationView> = emptyList(),
    val remaining: Money = Money.zero(),
    val importCaption: String? = null,
    val accountNames: Map<String, String> = emptyMap(),
    val hasAccounts: Boolean = true,
    val notice: String? = null,
    val error: AppError? = null,
    val dialog: ReconDialog? = null,
    val searchQuery: String = "",
    val searchResults: List<MatchCandidate> = emptyList(),
    val busy: Boolean = false,
) {
    /**
     * Derived from the selected row's status, so it is false when nothing is selected.
     */
    val selectedIsOpen: Boolean
        get() {
            val status = selected?.status
            return status == "UNMATCHED" || status == "PARTIALLY_MATCHED"
        }

    /**
     * Gives -1 when selectedId is null or no loaded row has that id.
     */
    val selectedIndex: Int
        get() = rows.indexOfFirst { it.id == selectedId }
}
