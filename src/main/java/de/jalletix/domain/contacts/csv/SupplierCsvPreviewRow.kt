/*
 * Holds one parsed supplier CSV row as text fields together with its duplicate and validation
 * results; payment terms stay an unparsed string.
 */
package de.jalletix.domain.contacts.csv

/**
 * Canonical CSV row: mapped supplier fields plus validation/duplicate flags.
 */
data class SupplierCsvPreviewRow(
    val rowIndex: Int,
    val number: String?,
    val name: String,
    val street: String?,
    val postalCode: String?,
    val city: String?,
    val email: String?,
    val phone: String?,
    val vatId: String?,
    val iban: String?,
    val bic: String?,
    val bankName: String?,
    val paymentTermsDaysRaw: String?,
    val notes: String?,
    val isDuplicate: Boolean,
    val duplicateReason: String?,
    val errors: List<String>,
) {
    /**
     * A row is valid only when it has no errors; being flagged as a duplicate does not by itself
     * make it invalid.
     */
    val isValid: Boolean get() = errors.isEmpty()
}
