package de.jalletix.app.screens.purchases

/**
 * UI state of the expense editor. Pure data, no Android dependencies. [date] and the money
 * amounts are kept as German-formatted strings.
 */
data class ExpenseEditorUiState(
    val loading: Boolean = true,
    val found: Boolean = false,
    val date: String = "",
    val merchant: String = "",
    val description: String = "",
    val account: String = "",
    val paymentMethod: String = "",
    /** German-formatted money amount. */
    val net: String = "",
    val vat: String = "",
    val gross: String = "",
    /** Archived document of the expense, or null when none is attached. */
    val documentId: String? = null,
    /** Linked journal entry, or null when there is none. */
    val journalEntryId: String? = null,
)
