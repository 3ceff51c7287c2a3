package de.jalletix.app.screens.purchases

/**
 * Starts in loading state with no rows and a zero total until data arrives.
 */
data class IncomingInvoicesUiState(
    val loading: Boolean = true,
    val rows: List<IncomingInvoiceRow> = emptyList(),
    val openPayablesTotal: String = "0,00 €",
    val toast: String? = null,
    /** Gesamtzahl der Eingangsrechnungen. */
    val totalCount: Int = 0,
    /** Es gibt weitere, nicht angezeigte Rechnungen. */
    val hasMore: Boolean = false,
)
