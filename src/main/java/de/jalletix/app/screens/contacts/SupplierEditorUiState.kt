/*
 * Holds the supplier editor's form as one immutable snapshot: the supplier's fields as editable
 * text, the option lists to pick from, the possible duplicates, and the load, save and error
 * flags.
 */
package de.jalletix.app.screens.contacts

import de.jalletix.core.error.AppError
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.domain.contacts.DuplicateCandidate

/**
 * The defaults form the state before loading: loading is true and every text field is empty. The
 * payment terms stay raw text until save turns them into a number.
 */
data class SupplierEditorUiState(
    val loading: Boolean = true,
    val supplierId: String? = null,
    val supplierNumber: String? = null,
    val name: String = "",
    val street: String = "",
    val postalCode: String = "",
    val city: String = "",
    val countryCode: String = "DE",
    val email: String = "",
    val phone: String = "",
    val website: String = "",
    val vatId: String = "",
    val taxNumber: String = "",
    val iban: String = "",
    val bic: String = "",
    val bankName: String = "",
    val paymentTermsDaysText: String = "",
    val defaultExpenseAccountId: String? = null,
    val vatDefaultTaxCodeId: String? = null,
    val notes: String = "",
    val accounts: List<AccountOption> = emptyList(),
    val taxCodes: List<TaxCodeOption> = emptyList(),
    val duplicates: List<DuplicateCandidate> = emptyList(),
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: AppError? = null,
) {
    /**
     * Reads supplierId, so a successful create that fills in the id turns a new supplier into an
     * existing one.
     */
    val isNew: Boolean get() = supplierId == null
}
