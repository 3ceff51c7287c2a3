package de.jalletix.app.screens.banking

import de.jalletix.data.Bank_transaction
import de.jalletix.domain.banking.TransactionCursor

/**
 * Immutable UI state. [text], [from], [to], [min] and [max] hold the raw
 * filter input; [next] is the cursor for loading further [rows].
 */
data class TransactionsUiState(
    val loading: Boolean = true,
    val rows: List<Bank_transaction> = emptyList(),
    val next: TransactionCursor? = null,
    val total: Long = 0,
    val loadingMore: Boolean = false,
    val status: String? = null,
    val text: String = "",
    val from: String = "",
    val to: String = "",
    val min: String = "",
    val max: String = "",
    val accountNames: Map<String, String> = emptyMap(),
    val showAccountColumn: Boolean = false,
) {
    /** A non-blank date that doesn't parse. */
    val fromInvalid: Boolean get() = from.isNotBlank() && parseDate(from) == null
    /**
     * Same rule as fromInvalid: blank is not invalid, because a blank date means no bound rather
     * than an error.
     */
    val toInvalid: Boolean get() = to.isNotBlank() && parseDate(to) == null

    /**
     * Checks the raw input, so an unparsable date or amount still counts as filtered even though
     * it isn't applied.
     */
    val filtered: Boolean
        get() = status != null || text.isNotBlank() ||
                from.isNotBlank() || to.isNotBlank() ||
                min.isNotBlank() || max.isNotBlank()
}
