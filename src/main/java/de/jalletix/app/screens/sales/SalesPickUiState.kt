/*
 * Immutable state that starts loading, with no candidates, not busy and no error.
 */
package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesListItem

data class SalesPickUiState(
    val loading: Boolean = true,
    val candidates: List<SalesListItem> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)
