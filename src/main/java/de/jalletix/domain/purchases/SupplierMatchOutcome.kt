/*
 * Tells which supplier lookup stage found a contact, or that one was created.
 */
package de.jalletix.domain.purchases

enum class SupplierMatchOutcome {
    MATCHED_BY_VAT_ID,
    MATCHED_BY_IBAN,
    MATCHED_BY_NAME,
    CREATED_NEW,
    NONE,
}
