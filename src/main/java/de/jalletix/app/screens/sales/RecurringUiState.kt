package de.jalletix.app.screens.sales

import de.jalletix.data.Recurring_template

/**
 * generatedCount null means never run, and 0 means a run produced nothing.
 */
data class RecurringUiState(
    /** True until the first load has finished. */
    val loading: Boolean = true,
    val templates: List<Recurring_template> = emptyList(),
    /** Number of invoices the last generation run produced; null when not yet run. */
    val generatedCount: Int? = null
)
