/*
 * Holds the whole supplier screen as one immutable value, which the view model replaces by copy on
 * each change.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.core.error.AppError
import de.jalletix.core.money.Money
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.contacts.Supplier
import kotlinx.datetime.LocalDate

data class SuppliersUiState(
    val loading: Boolean = true,
    val suppliers: List<Supplier> = emptyList(),
    val query: String = "",
    val archivedTab: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val accounts: List<AccountOption> = emptyList(),
    val openBySupplier: Map<String, Money> = emptyMap(),
    val lastInvoiceBySupplier: Map<String, LocalDate> = emptyMap(),
    val error: AppError? = null,
)
