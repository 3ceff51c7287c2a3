/*
 * Holds open-items screen state: chosen party segment (customers by default), aging tiles, and
 * paged rows with total count and more-flag.
 */
package de.jalletix.app.screens.accounting

import de.jalletix.domain.accounting.OpenItemPartyType
import de.jalletix.domain.accounting.OpenItemRow

data class OpenItemsUiState(
    val loading: Boolean = true,
    val segment: OpenItemPartyType = OpenItemPartyType.CUSTOMER,
    val tiles: List<AgingTileUi> = emptyList(),
    val rows: List<OpenItemRow> = emptyList(),
    val totalCount: Long = 0,
    val hasMore: Boolean = false,
)
