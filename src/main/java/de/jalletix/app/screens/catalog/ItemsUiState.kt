package de.jalletix.app.screens.catalog

import de.jalletix.core.error.AppError
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.domain.catalog.CatalogItemTabCounts
import de.jalletix.domain.catalog.CatalogUnit
import de.jalletix.domain.catalog.CatalogUnitRow
import de.jalletix.domain.catalog.TaxCodeOption

/**
 * UI state of the items list screen.
 */
data class ItemsUiState(
    val loading: Boolean = true,
    val items: List<CatalogItem> = emptyList(),
    val tabCounts: CatalogItemTabCounts = CatalogItemTabCounts(0, 0, 0),
    val filter: Boolean? = true,
    val query: String = "",
    val selectedIds: Set<String> = emptySet(),
    val units: List<CatalogUnit> = emptyList(),
    val unitRows: List<CatalogUnitRow> = emptyList(),
    val taxCodes: List<TaxCodeOption> = emptyList(),
    val accounts: List<AccountOption> = emptyList(),
    val showUnitsDialog: Boolean = false,
    val newUnitName: String = "",
    val error: AppError? = null,
)
