/*
 * Immutable snapshot of the CSV contact import wizard: the contact kind being imported, current
 * step, chosen file, parsed CSV, a column-index-to-field-name mapping, the duplicate flag,
 * per-kind preview rows, the imported count and any error. Each change yields a new instance via
 * the data class copy().
 */
package de.jalletix.app.screens.contacts

import de.jalletix.app.navigation.ContactImportEntity
import de.jalletix.core.error.AppError
import de.jalletix.domain.contacts.csv.CustomerCsvPreviewRow
import de.jalletix.domain.contacts.csv.CustomerImportField
import de.jalletix.domain.contacts.csv.ParsedCsv
import de.jalletix.domain.contacts.csv.SupplierCsvPreviewRow
import de.jalletix.domain.contacts.csv.SupplierImportField

/** UI state of the CSV contact import wizard. */
data class ContactsImportUiState(
    val entity: ContactImportEntity = ContactImportEntity.Customer,
    val stepIndex: Int = 0,
    val fileName: String? = null,
    val parsed: ParsedCsv? = null,
    val columnFieldNames: Map<Int, String> = emptyMap(),
    val skipDuplicates: Boolean = true,
    val customerPreview: List<CustomerCsvPreviewRow> = emptyList(),
    val supplierPreview: List<SupplierCsvPreviewRow> = emptyList(),
    val importedCount: Int? = null,
    val error: AppError? = null,
) {
    /**
     * Computed on every read rather than stored, so it follows entity after each copy(); names
     * keep each enum's declaration order.
     */
    val fieldOptionNames: List<String> get() = when (entity) {
        // Only Customer selects customer fields; every other ContactImportEntity value falls
        // through to the supplier field names.
        ContactImportEntity.Customer -> CustomerImportField.entries.map { it.name }
        else -> SupplierImportField.entries.map { it.name }
    }
}
