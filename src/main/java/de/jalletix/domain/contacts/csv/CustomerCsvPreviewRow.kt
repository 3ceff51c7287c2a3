/*
 * Holds one customer row from a CSV file for preview: its cell values, tax handling, a duplicate
 * flag with reason, and error messages.
 */
package de.jalletix.domain.contacts.csv

import de.jalletix.domain.contacts.TaxHandling

data class CustomerCsvPreviewRow(
    val rowIndex: Int,
    val number: String?,
    val name: String,
    val street: String?,
    val postalCode: String?,
    val city: String?,
    val email: String?,
    val phone: String?,
    val vatId: String?,
    val paymentTermsDaysRaw: String?,
    val taxHandling: TaxHandling,
    val contactPersonName: String?,
    val contactPersonEmail: String?,
    val notes: String?,
    val isDuplicate: Boolean,
    val duplicateReason: String?,
    val errors: List<String>,
) {
    /**
     * Validity depends on errors alone, so a row flagged as duplicate still counts as valid.
     */
    val isValid: Boolean get() = errors.isEmpty()
}
