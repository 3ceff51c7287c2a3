/*
 * Holds one supplier record: id, supplier number and name are required, while contact, tax, bank,
 * notes and address fields may be null.
 */
package de.jalletix.data

data class SelectIndexSuppliers(
    val id: String,
    val supplier_number: String,
    val name: String,
    val email: String?,
    val phone: String?,
    val vat_id: String?,
    val tax_number: String?,
    val iban: String?,
    val notes: String?,
    val street: String?,
    val postal_code: String?,
    val city: String?,
)
